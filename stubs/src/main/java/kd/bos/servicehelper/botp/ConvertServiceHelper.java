/*
 * Plug-in class names are keyed "source>target". The registered names come first and the names
 * listed by rules follow, with duplicates dropped by the ordered set. Every push reads and writes
 * the store through Host, and pushAndSave links only the targets that the save reports among its
 * success pks.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the host's conversion (push) of source bills into target bills. One target bill per
 * source bill: same-named header fields are copied (not id, billno, billstatus), and each entry's
 * selected rows (all rows when none is selected) become rows of the same-named target entry, with
 * same-named fields and srcbilltype / srcbillid / srcentryid pointing back. The convert plug-ins
 * registered for source + target, then those its conversion rules list, run beforeBuildGroupMode,
 * afterBuildQueryParemeter, afterGetSourceData and afterConvert; pushAndSave then runs the
 * target's save operation and records each target row's link to its source row for
 * BFTrackerServiceHelper. A stored conversion rule (entity botp_convertrule: source, target,
 * plugins = a list of convert plug-in class names, entry fieldmap rows from / to) then maps the
 * made bill in order: an entry "from" moves to entry "to", a field "from" (header or entry row)
 * is also written to "to".
 */
public class ConvertServiceHelper {
    private static final Map<String, List<String>> PLUGINS = new LinkedHashMap<>();

    public static void register(String sourceEntityNumber, String targetEntityNumber, List<String> classNames) {
        PLUGINS.put(sourceEntityNumber + ">" + targetEntityNumber, new ArrayList<>(classNames));
    }

    public static void clearRegistrations() {
        PLUGINS.clear();
    }

    public static ConvertOperationResult push(PushArgs args) {
        OperateOption option = option(args);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        Set<String> classNames = new LinkedHashSet<>(PLUGINS.getOrDefault(args.getSourceEntityNumber() + ">" + args.getTargetEntityNumber(), new ArrayList<>()));
        for (DynamicObject rule : rules(args)) {
            if (rule.get("plugins") instanceof List) {
                ((List<?>) rule.get("plugins")).forEach(className -> classNames.add(className.toString()));
            }
        }
        for (String className : classNames) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) TypesContainer.createInstance(className);
            plugin.initialize(option);
            plugins.add(plugin);
        }
        BeforeBuildGroupModeEventArgs groupMode = new BeforeBuildGroupModeEventArgs();
        plugins.forEach(plugin -> plugin.beforeBuildGroupMode(groupMode));
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(plugin -> plugin.afterBuildQueryParemeter(query));

        Map<Long, Set<Long>> selected = new LinkedHashMap<>();
        // Only one entry key is kept, the key of the last selected row, and it applies to every
        // source bill. A bill with no selected entry ids gets an empty set, which convert treats
        // as all of its rows.
        String entryKey = null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Long> entries = selected.computeIfAbsent(Host.toLong(row.getPrimaryKeyValue()), k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(Host.toLong(row.getEntryPrimaryKeyValue()));
                entryKey = row.getEntryEntityKey();
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        selected.keySet().forEach(pk -> {
            DynamicObject source = Host.get(args.getSourceEntityNumber(), pk);
            if (source != null) {
                sources.add(source);
            }
        });
        AfterGetSourceDataEventArgs sourceData = new AfterGetSourceDataEventArgs(sources);
        plugins.forEach(plugin -> plugin.afterGetSourceData(sourceData));

        List<ExtendedDataEntity> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject target = convert(source, args, entryKey, selected.get(Host.toLong(source.getPkValue())));
            targets.add(new ExtendedDataEntity(target, targets.size(), 0));
        }
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        targetSet.AddExtendedDataEntities(args.getTargetEntityNumber(), targets);
        AfterConvertEventArgs converted = new AfterConvertEventArgs(targetSet);
        plugins.forEach(plugin -> plugin.afterConvert(converted));

        ConvertOperationResult result = new ConvertOperationResult();
        targets.forEach(target -> result.getTargetDataEntities().add(target.getDataEntity()));
        // An empty target list is the only failure push reports, and by then the plug-ins have
        // already run on the empty set.
        if (targets.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("no source bill of " + args.getSourceEntityNumber() + " to push");
        }
        return result;
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (!result.isSuccess()) {
            return result;
        }
        DynamicObject[] targets = result.getTargetDataEntities().toArray(new DynamicObject[0]);
        OperationResult saved = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(), targets, option(args));
        for (OperateErrorInfo info : saved.getAllErrorInfo()) {
            result.getBillReports().add(info.getMessage());
        }
        if (!saved.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(saved.getMessage());
        }
        for (DynamicObject target : targets) {
            if (saved.getSuccessPkIds().contains(target.getPkValue())) {
                result.getTargetBillIds().add(target.getPkValue());
                link(args, target);
            }
        }
        return result;
    }

    private static OperateOption option(PushArgs args) {
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        return option;
    }

    private static DynamicObject convert(DynamicObject source, PushArgs args, String entryKey, Set<Long> entryIds) {
        DynamicObject target = Host.newBill(args.getTargetEntityNumber());
        source.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    if (name.equals(entryKey) && !entryIds.isEmpty() && !entryIds.contains(Host.toLong(sourceRow.getPkValue()))) {
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    sourceRow.values().forEach((field, v) -> {
                        if (!"id".equals(field)) {
                            row.set(field, v);
                        }
                    });
                    row.set("srcbilltype", args.getSourceEntityNumber());
                    row.set("srcbillid", source.getPkValue());
                    row.set("srcentryid", sourceRow.getPkValue());
                }
            } else if (!"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name)) {
                target.set(name, value);
            }
        });
        target.set("billstatus", "A");
        // The bill number is the upper-cased target entity number, a dash and the value of
        // Host.nextId(). For example, target pm_order with 42 gives PM_ORDER-42.
        target.set("billno", args.getTargetEntityNumber().toUpperCase() + "-" + Host.nextId());
        for (DynamicObject rule : rules(args)) {
            rule.getDynamicObjectCollection("fieldmap").forEach(map -> mapField(target, map.getString("from"), map.getString("to")));
        }
        return target;
    }

    /** The stored conversion rules from the push's source entity to its target entity. */
    private static List<DynamicObject> rules(PushArgs args) {
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : Host.all("botp_convertrule")) {
            if (args.getSourceEntityNumber().equals(rule.getString("source")) && args.getTargetEntityNumber().equals(rule.getString("target"))) {
                rules.add(rule);
            }
        }
        return rules;
    }

    private static void mapField(DynamicObject object, String from, String to) {
        Object value = object.values().get(from);
        if (value instanceof DynamicObjectCollection) {
            object.values().remove(from);
            DynamicObjectCollection rows = object.getDynamicObjectCollection(to);
            ((DynamicObjectCollection) value).forEach(row -> rows.add(Host.copy(row, rows.getDynamicObjectType())));
            return;
        }
        if (object.containsProperty(from)) {
            object.set(to, value);
        }
        for (Object entry : object.values().values()) {
            if (entry instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) entry).forEach(row -> mapField(row, from, to));
            }
        }
    }

    private static void link(PushArgs args, DynamicObject target) {
        for (Object value : target.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (args.getSourceEntityNumber().equals(row.getString("srcbilltype"))) {
                        Host.link(new BFRow(new BFRowId(args.getTargetEntityNumber(), Host.toLong(target.getPkValue()), Host.toLong(row.getPkValue())),
                                new BFRowId(args.getSourceEntityNumber(), row.getLong("srcbillid"), row.getLong("srcentryid"))));
                    }
                }
            }
        }
    }
}
