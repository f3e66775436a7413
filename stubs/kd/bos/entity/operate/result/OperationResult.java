/*
 * Stand-in for the business platform's result of an operation: success ids, messages, an interaction the client must
 * answer, and whether a plug-in cancelled it.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success;
    private boolean cancelled;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private Map<Object, String> billNos = new HashMap<>();
    private String interactionSponsor;
    private String interactionFormId;
    private Map<String, Object> interactionParameters;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public String getInteractionSponsor() {
        return interactionSponsor;
    }

    public String getInteractionFormId() {
        return interactionFormId;
    }

    public Map<String, Object> getInteractionParameters() {
        return interactionParameters;
    }

    public void setInteraction(String sponsor, String formId, Map<String, Object> parameters) {
        this.interactionSponsor = sponsor;
        this.interactionFormId = formId;
        this.interactionParameters = parameters;
    }
}
