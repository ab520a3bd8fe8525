/* Stand-in for the host platform (kd.bos): one column of a bill list: key, list field, caption, colour and context. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {

    private String key;

    private String listFieldKey;

    private LocaleString caption;

    private String seqColumnType;

    private String backColor;

    private ListColumnContext context;

    private Object userConfigColumnSettings;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getSeqColumnType() {
        return seqColumnType;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public ListColumnContext getContext() {
        return context;
    }

    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    public Object getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }

    public void setUserConfigColumnSettings(Object userConfigColumnSettings) {
        this.userConfigColumnSettings = userConfigColumnSettings;
    }
}
