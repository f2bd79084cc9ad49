/*
 * Serializable holder for a custom plugin's location string and its description, passed around as
 * a pair. It has only accessors and no checks, so either field may be null.
 */
package kd.tmc.cff.formplugin.basesetting.dto;

import java.io.Serializable;

/*
  自定义插件信息
 */
public class OpenCustomPluginDTO implements Serializable {
    private String pluginAddress;
    private String pluginDesc;

    public String getPluginAddress() {
        return pluginAddress;
    }

    public void setPluginAddress(String pluginAddress) {
        this.pluginAddress = pluginAddress;
    }

    public String getPluginDesc() {
        return pluginDesc;
    }

    public void setPluginDesc(String pluginDesc) {
        this.pluginDesc = pluginDesc;
    }
}
