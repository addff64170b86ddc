/*
 * Holds one record of settings as public mutable fields with defaults: empty strings, visible
 * true, status the text "False", index -1 and level 1. copy() is the only behaviour, and it builds
 * an independent record with the same values.
 */
package unnamed;

public final class ConfigRecord
{
    public String title = "";
    public String caption = "";
    public boolean hidden = false;
    public boolean visible = true;
    public boolean locked = false;
    public boolean selected = false;
    public String iconPath = "";
    public String url = "";
    public String account = "";
    public String password = "";
    public String host = "";
    public String status = "False";
    public int index = -1;
    public String phone = "";
    public String email = "";
    public int level = 1;
    
    /**
     * Assigns all sixteen fields into a fresh record, so later changes to one record's fields do
     * not show in the other; strings are shared by reference, which is harmless because String is
     * immutable.
     */
    public final ConfigRecord copy() {
        final ConfigRecord configRecord = new ConfigRecord();
        configRecord.host = this.host;
        configRecord.phone = this.phone;
        configRecord.status = this.status;
        configRecord.index = this.index;
        configRecord.iconPath = this.iconPath;
        configRecord.account = this.account;
        configRecord.password = this.password;
        configRecord.url = this.url;
        configRecord.locked = this.locked;
        configRecord.visible = this.visible;
        configRecord.selected = this.selected;
        configRecord.hidden = this.hidden;
        configRecord.title = this.title;
        configRecord.caption = this.caption;
        configRecord.level = this.level;
        configRecord.email = this.email;
        return configRecord;
    }
}
