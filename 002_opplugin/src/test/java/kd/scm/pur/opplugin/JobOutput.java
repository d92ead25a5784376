package kd.scm.pur.opplugin;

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

/** Reads job files and what the runner printed for them. */
public final class JobOutput {

    private JobOutput() {
    }

    public static JSONObject job(String name) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/jobs/" + name)),
                StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** The printed operation result: the last step's. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> result(Map<String, Object> out) {
        Object result = out.get("result");
        return (Map<String, Object>) (result instanceof List ? ((List<Object>) result).get(((List<Object>) result).size() - 1) : result);
    }

    /** The printed bills of an entity, after the job. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> bills(Map<String, Object> out, String entity) {
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("entities")).get(entity);
    }

    /** Row r of the entry of bill b of the entity, after the job. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> row(Map<String, Object> out, String entity, int b, String entry, int r) {
        return ((List<Map<String, Object>>) bills(out, entity).get(b).get(entry)).get(r);
    }

    public static void assertNumber(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }
}
