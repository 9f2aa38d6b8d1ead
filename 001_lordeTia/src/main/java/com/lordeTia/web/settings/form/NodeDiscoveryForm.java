/*
 * Three strings: an instances input and two result texts, one short and one detailed; nothing
 * parses or checks them, and each starts null.
 */
package com.lordeTia.web.settings.form;

public class NodeDiscoveryForm {
    private String instances;
    private String result;
    private String resultDetailed;

    public String getInstances() {
        return instances;
    }

    public void setInstances(String instances) {
        this.instances = instances;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultDetailed() {
        return resultDetailed;
    }

    public void setResultDetailed(String resultDetailed) {
        this.resultDetailed = resultDetailed;
    }
}
