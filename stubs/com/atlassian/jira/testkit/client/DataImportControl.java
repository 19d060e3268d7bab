// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import java.util.HashMap;
import java.util.Map;

/** Data restore and setup state: {backdoor}/dataImport. */
public class DataImportControl extends BackdoorControl<DataImportControl> {
    public DataImportControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    /** Asks the server to restore the named export; the licence, if given, is passed on as it is. */
    public void restoreData(String fileName, String license) {
        Map<String, Object> body = new HashMap<>();
        body.put("filePath", fileName);
        body.put("licenseString", license);
        json(createResource().path("dataImport")).post(body);
    }

    public boolean isSetUp() {
        return Boolean.parseBoolean(get(createResource().path("dataImport").path("isSetUp")).trim());
    }
}
