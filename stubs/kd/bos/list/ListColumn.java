/* Stand-in for the host platform (kd.bos): one column of a bill list: key, caption and colour; the other settings are taken and not kept. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {

    private String key;

    private LocaleString caption;

    private String backColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setListFieldKey(String listFieldKey) {
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setSeqColumnType(String seqColumnType) {
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setContext(ListColumnContext context) {
    }

    public void setUserConfigColumnSettings(Object userConfigColumnSettings) {
    }
}
