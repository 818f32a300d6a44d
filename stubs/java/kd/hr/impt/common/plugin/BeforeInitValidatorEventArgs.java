// Stand-in of the HR import's event that chooses the validators.
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;

public class BeforeInitValidatorEventArgs {

    private final Map<ValidatorEnum, ImportValidator> validators = new LinkedHashMap<>();

    public void setValidator(ValidatorEnum kind, ImportValidator validator) {
        validators.put(kind, validator);
    }

    public Map<ValidatorEnum, ImportValidator> getValidators() {
        return validators;
    }
}
