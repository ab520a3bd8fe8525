/* Stand-in for the host platform (kd.bos): the base of an operation plug-in; its events do nothing unless overridden. */
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
