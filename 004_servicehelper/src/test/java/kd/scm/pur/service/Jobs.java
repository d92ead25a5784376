package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Runner;

/**
 * Runs the job files of 003_service (its src/test/resources/jobs) and reads what the runner
 * printed. The tests sit in this module because the host reaches the services by name through
 * ServiceFactory, which only this module's tests have together with 003_service.
 */
public final class Jobs {

    private static final String JOBS = "../003_service/src/test/resources/jobs/";

    private Jobs() {
    }

    public static JSONObject load(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(JOBS + name)),
                StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public static Map<String, Object> run(String name) throws IOException {
        return Runner.runFile(JOBS + name);
    }

    /** The value at a path of map keys and list indexes. */
    @SuppressWarnings("unchecked")
    public static Object at(Object value, Object... path) {
        for (Object step : path) {
            value = step instanceof Integer ? ((List<Object>) value).get((Integer) step) : ((Map<String, Object>) value).get(step);
        }
        return value;
    }

    /** The printed bills of an entity. */
    public static Object bills(Map<String, Object> out, String entity) {
        return at(out, "entities", entity);
    }

    public static void same(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " vs " + actual);
    }
}
