/*
 * A mutable holder for one integration pool record: integrated system, direction, processing state
 * and message texts. Getters and setters give plain field access. asMap turns the fields that are
 * set into a map keyed by column, storing the two enums as their integer codes. columnNames lists
 * the table columns those keys come from.
 */
package com.lordeTia.dto;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class IntegrationPoolDto {

    private String integratedSystem;
    private String name;
    private String description;
    private String sysId;
    private String predecessor;
    private IntegrationPoolType direction;
    private IntegrationPoolState state;
    private String errorMessage;
    private String message;
    private String identification;

    public String getIntegratedSystem() {
        return integratedSystem;
    }

    public void setIntegratedSystem(String integratedSystem) {
        this.integratedSystem = integratedSystem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getPredecessor() {
        return predecessor;
    }

    public void setPredecessor(String predecessor) {
        this.predecessor = predecessor;
    }

    public IntegrationPoolType getDirection() {
        return direction;
    }

    public void setDirection(IntegrationPoolType direction) {
        this.direction = direction;
    }

    public IntegrationPoolState getState() {
        return state;
    }

    public void setState(IntegrationPoolState state) {
        this.state = state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    @Override
    public String toString() {
        // Three labels differ from the field names: errorMessage prints as errorString, message as
        // payload and identification as source.
        return "IntegrationPoolDto [integratedSystem=" + integratedSystem + ", name=" + name + ", description="
                + description + ", sysId=" + sysId + ", predecessor=" + predecessor + ", direction=" + direction
                + ", state=" + state + ", errorString=" + errorMessage + ", payload=" + message + ", source="
                + identification + "]";
    }

    /**
     * Fourteen names in alphabetical order, as an immutable list. The four sys_created_ and
     * sys_updated_ columns appear here, but asMap never writes them.
     */
    public static List<String> columnNames() {
        return List.of("description",
                "direction",
                "error_message",
                "identification",
                "integrated_system",
                "message",
                "name",
                "predecessor",
                "state",
                "sys_created_by",
                "sys_created_on",
                "sys_id",
                "sys_updated_by",
                "sys_updated_on");
    }

    /**
     * Keys are the column names from columnNames(). A null or empty field leaves its key absent
     * rather than mapping it to null. Enum values are stored as their codes, as the table holds them.
     */
    public Map<String, Object> asMap() {
        // Sized for the ten keys asMap can write, which is the most it ever holds.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(10);
        BiConsumer<String, Object> put = (key, val) -> {
            // "".equals matches only Strings, so a code is skipped only when it is null.
            if (val != null && !"".equals(val)) {
                map.put(key, val);
            }
        };
        put.accept("identification", this.identification);
        put.accept("sys_id", this.sysId);
        put.accept("error_message", this.errorMessage);
        put.accept("name", this.name);
        put.accept("description", this.description);
        put.accept("integrated_system", this.integratedSystem);
        put.accept("predecessor", this.predecessor);
        // The null check has to come first, since getCode on a null enum would throw. With state
        // NEW the key state gets the value 0, and that value is kept.
        put.accept("state", this.state == null ? null : this.state.getCode());
        put.accept("message", this.message);
        // Works the same way as state: IN stores 0, OUT stores 1, and a null direction leaves the
        // key out.
        put.accept("direction", this.direction == null ? null : this.direction.getCode());
        // The result is a HashMap, so its iteration order does not follow the order of the puts.
        return map;
    }
}
