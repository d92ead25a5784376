package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's arguments after the source query is built: extra source fields to read
 * (the stand-in reads whole source bills anyway).
 */
public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }
}
