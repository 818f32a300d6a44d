// Stand-in of the platform's control tooltip: its text, type and icon flag.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString content;
    private String type;
    private boolean showIcon;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }
}
