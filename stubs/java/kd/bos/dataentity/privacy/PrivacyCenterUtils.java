// Stand-in of the platform's privacy centre: a field's masking rule, from the host's setting
// "privacy.<entity>.<field>" = PLAINTEXT | MASK | CLICKVIEW (no setting: no rule).
package kd.bos.dataentity.privacy;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterUtils {

    public static String getDesensitizeStrategy(IDataEntityProperty property, String scene, DynamicObject data) {
        return Host.running() == null ? null
            : Host.running().setting("privacy." + property.getParent().getName() + "." + property.getName());
    }
}
