// Stand-in of the HR import's plug-in: the events that the host's import fires.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void afterCallOperation(AfterCallOperationEventArgs args) {
    }
}
