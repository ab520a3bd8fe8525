/* Stand-in for the host platform (kd.bos): the base of a bill form plug-in; the same events as a form plug-in. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
