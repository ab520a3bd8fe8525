/*
 * Holds one Strategy fixed at construction and forwards the four query arguments to it. It casts
 * the raw generic result to the DynamicObjectCollection that InvoiceTaskUtils expects.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * @Description 策略类的上下文（环境）
 */
public class InvoiceContext {

    private Strategy strategy;

    public InvoiceContext(Strategy strategy) {
        this.strategy = strategy;
    }

    public DynamicObjectCollection executeStrategy(DynamicObject setting, List<QFilter> filterList, String jzjtTag, String taxPayerType) {
        return (DynamicObjectCollection) this.strategy.queryInvoice(setting, filterList, jzjtTag, taxPayerType);
    }
}
