/*
 * Mutable bean holding one ping report, serialized to JSON through the project's Jackson helper.
 * Monitoring fills it in createPingData and may add a cause or an error map. The ping task then
 * amends the contained SystemInfo in place and calls toJson to build the request body.
 */
package de.selnora.android.et4pagesstick.monitoring;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.selnora.android.et4pagesstick.settings.JacksonJsonParser;

import java.util.HashMap;

public class PingData {

    private String installationId;

    /**
     * Returned by reference, so amending the result of getSystem() changes what toJson later
     * writes.
     */
    private SystemInfo system;

    private String activationCode;

    private String terminal;

    private String label;

    private String experience;

    /**
     * A primitive int, so it serializes as a number, e.g. 162, and reads 0 until it is set.
     */
    private int version;

    private String buildDate;

    /**
     * With NON_DEFAULT, this map is left out of the JSON while it is null or empty; crash pings
     * fill it with message and stacktrace entries.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private HashMap<String, Object> error;

    /**
     * Tells the server why the ping was sent, such as start, interval or crash.
     */
    private String cause;

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    public String getInstallationId() {
        return installationId;
    }

    public SystemInfo getSystem() {
        return system;
    }

    public void setSystem(SystemInfo info) {
        this.system = info;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationCode() {
        return this.activationCode;
    }

    public void setTerminal(String value) {
        this.terminal = value;
    }

    public String getTerminal() { return this.terminal; }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getLabel() {
        return this.label;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setError(HashMap<String, Object> error) {
        this.error = error;
    }

    public HashMap<String, Object> getError() {
        return error;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getCause() {
        return cause;
    }

    public String toJson() { return JacksonJsonParser.serialize(this); }
}
