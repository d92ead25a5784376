package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * The host's part for one job file (see README): loads the data into the store, runs the SQL,
 * runs the job (one "run" object, or a list run in order) and prints JSON with the results, the
 * bills and SQL rows asked for under "show", and the calls the stand-ins recorded.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println(JSON.toJSONString(runFile(args[0]), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs the job in a job file and answers what the runner prints. */
    public static Map<String, Object> runFile(String path) throws java.io.IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return run(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Runs a job and answers what the runner prints. */
    public static Map<String, Object> run(JSONObject job) {
        Host.reset();
        OperationServiceHelper.clearRegistrations();
        ConvertServiceHelper.clearRegistrations();
        if (job.containsKey("settings")) {
            Host.settings().putAll(job.getJSONObject("settings"));
        }
        JSONObject data = job.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object bill : data.getJSONArray(entity)) {
                    Host.save(Json.toBill(entity, (JSONObject) bill));
                }
            }
        }
        for (Object sql : job.getJSONArray("sql") == null ? new JSONArray() : job.getJSONArray("sql")) {
            DB.execute(null, sql.toString());
        }
        for (Object item : job.getJSONArray("links") == null ? new JSONArray() : job.getJSONArray("links")) {
            JSONArray link = (JSONArray) item;
            Host.link(new BFRow(new BFRowId(link.getString(3), link.getLong(4), link.getLong(5)), new BFRowId(link.getString(0), link.getLong(1), link.getLong(2))));
        }
        Object run = job.get("run");
        List<Object> results = new ArrayList<>();
        for (Object step : run instanceof JSONArray ? (JSONArray) run : Collections.singletonList(run)) {
            results.add(step((JSONObject) step));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", run instanceof JSONArray ? results : results.get(0));
        JSONObject show = job.getJSONObject("show");
        if (show != null) {
            Map<String, Object> bills = new LinkedHashMap<>();
            for (Object entity : show.getJSONArray("entities") == null ? new JSONArray() : show.getJSONArray("entities")) {
                bills.put(entity.toString(), Json.toJson(Host.all(entity.toString())));
            }
            out.put("entities", bills);
            Map<String, Object> queries = new LinkedHashMap<>();
            for (Object sql : show.getJSONArray("sql") == null ? new JSONArray() : show.getJSONArray("sql")) {
                List<Object> rows = new ArrayList<>();
                try (DataSet dataSet = DB.queryDataSet("Runner", null, sql.toString())) {
                    for (Row row : dataSet) {
                        rows.add(Json.toJson(row.toMap()));
                    }
                }
                queries.put(sql.toString(), rows);
            }
            out.put("sql", queries);
        }
        out.put("calls", Json.toJson(Host.calls()));
        return out;
    }

    /** One step of a job by its kind; a failure is answered as {"error": ...}. */
    public static Object step(JSONObject step) {
        try {
            return Json.toJson(execute(step));
        } catch (InvocationTargetException e) {
            return error(e.getCause());
        } catch (Exception e) {
            return error(e);
        }
    }

    private static Map<String, Object> error(Throwable e) {
        return Collections.singletonMap("error", e.getClass().getName() + ": " + e.getMessage());
    }

    private static Object execute(JSONObject step) throws Exception {
        String kind = step.getString("kind");
        switch (kind) {
            case "call": {
                Class<?> type = Class.forName(step.getString("class"));
                Object target = step.containsKey("then") ? newInstance(type) : null;
                Object result = call(type, target, step.getString("method"), step.getJSONArray("args"), step.getBooleanValue("showArgs"), null);
                if (target == null) {
                    return result;
                }
                List<Object> results = new ArrayList<>(Collections.singletonList(result));
                for (Object then : step.getJSONArray("then")) {
                    JSONObject next = (JSONObject) then;
                    results.add(call(type, target, next.getString("method"), next.getJSONArray("args"), false, results.get(results.size() - 1)));
                }
                return results;
            }
            case "service": {
                Object service = Class.forName("kd.scm.pur.servicehelper.ServiceFactory")
                        .getMethod("getService", String.class).invoke(null, step.getString("name"));
                Method method = method(service.getClass(), step.getString("method"), args(step));
                return DispatchServiceHelper.invokeBizService("scm", "pur", step.getString("name"), method.getName(),
                        convert(method, args(step), null));
            }
            case "op": {
                List<String> classes = new ArrayList<>(strings(step.getJSONArray("plugins")));
                classes.addAll(strings(step.getJSONArray("validators")));
                OperationServiceHelper.register(step.getString("entity"), step.getString("operation"), step.getString("type"), classes);
                OperateOption option = OperateOption.create();
                JSONObject options = step.getJSONObject("options");
                if (options != null) {
                    options.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
                }
                return OperationServiceHelper.executeOperate(step.getString("operation"), step.getString("entity"),
                        step.getJSONArray("ids").toArray(), option);
            }
            case "convert": {
                ConvertServiceHelper.register(step.getString("source"), step.getString("target"), strings(step.getJSONArray("plugins")));
                List<ListSelectedRow> rows = new ArrayList<>();
                for (Object id : step.getJSONArray("ids") == null ? new JSONArray() : step.getJSONArray("ids")) {
                    rows.add(new ListSelectedRow(Host.toLong(id)));
                }
                PushArgs pushArgs = new PushArgs(step.getString("source"), step.getString("target"), rows);
                JSONObject options = step.getJSONObject("options");
                if (options != null) {
                    options.forEach((name, value) -> pushArgs.getCustomParams().put(name, String.valueOf(value)));
                }
                return ConvertServiceHelper.pushAndSave(pushArgs);
            }
            case "event": {
                EntityEvent event = new EntityEvent();
                event.setEventId(Host.nextId());
                event.setEntityNumber(step.getString("entityNumber"));
                event.setOperation(step.getString("operation"));
                event.setBusinesskeys(strings(step.getJSONArray("businesskeys")));
                return ((IEventServicePlugin) TypesContainer.createInstance(step.getString("plugin"))).handleEvent(event);
            }
            case "joint": {
                Map<String, String> params = new LinkedHashMap<>();
                JSONObject jointParams = step.getJSONObject("params") == null ? new JSONObject() : step.getJSONObject("params");
                jointParams.forEach((name, value) -> params.put(name, value instanceof String ? (String) value : JSON.toJSONString(value)));
                ScMultiParamArgs args = ScMultiDataHandleServiceHelper.assembleJointParam(step.getString("plugin"),
                        Arrays.asList(BusinessDataServiceHelper.load(step.getJSONArray("ids").toArray(),
                                EntityMetadataCache.getDataEntityType(step.getString("entity")))), params);
                if (args != null) {
                    ScMultiDataHandleServiceHelper.send(args);
                }
                return args;
            }
            case "upgrade":
                return ((IUpgradeService) TypesContainer.createInstance(step.getString("plugin"))).beforeExecuteSqlWithResult(
                        step.getString("ver"), step.getString("iteration"), step.getString("dbKey"), step.getString("sqlFileName"));
            default:
                throw new IllegalArgumentException("unknown kind: " + kind);
        }
    }

    private static JSONArray args(JSONObject step) {
        return step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
    }

    private static List<String> strings(JSONArray array) {
        return array == null ? Collections.emptyList() : array.toJavaList(String.class);
    }

    /**
     * Calls a method of a class by name and argument count, converting the JSON arguments to its
     * parameter types. A method that is not static is called on a new instance (no-arg
     * constructor), also when it is protected, as the host calls a plug-in's hooks.
     * With showArgs the answer is the arguments after the call, for a method that changes them;
     * a step's "then" calls further methods on the same instance, where the argument "$previous"
     * is the answer of the call before.
     */
    public static Object call(Class<?> type, Object target, String name, JSONArray jsonArgs, boolean showArgs, Object previous) throws Exception {
        JSONArray args = jsonArgs == null ? new JSONArray() : jsonArgs;
        Method method = method(type, name, args);
        method.setAccessible(true);
        Object instance = target != null || Modifier.isStatic(method.getModifiers()) ? target : newInstance(type);
        Object[] values = convert(method, args, previous);
        Object result = method.invoke(instance, values);
        return showArgs ? values : result;
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object[] convert(Method method, JSONArray args, Object previous) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = "$previous".equals(args.get(i)) ? previous : Json.toJava(args.get(i), method.getGenericParameterTypes()[i]);
        }
        return values;
    }

    /** The method of that name for these arguments; of overloads, the first whose parameters take them. */
    private static Method method(Class<?> type, String name, JSONArray args) throws NoSuchMethodException {
        Method found = null;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size() && !method.isBridge()) {
                    if (fits(method.getParameterTypes(), args)) {
                        return method;
                    }
                    found = found == null ? method : found;
                }
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
        }
        return found;
    }

    private static boolean fits(Class<?>[] types, JSONArray args) {
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            if (arg instanceof String && !"$previous".equals(arg) && !types[i].isAssignableFrom(String.class)
                    || arg instanceof JSONArray && !types[i].isArray() && !java.util.Collection.class.isAssignableFrom(types[i])
                    || arg instanceof JSONObject && ((JSONObject) arg).get("$class") instanceof String
                    && !types[i].isAssignableFrom(Json.classOf(((JSONObject) arg).getString("$class")))) {
                return false;
            }
        }
        return true;
    }
}
