/*
 * Generic one-method contract for querying invoices with four inputs.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

/**
 * @Description 查询发票的行为策略抽象接口
 */
public interface Strategy<R, T, F, J, U> {
    R queryInvoice(T t, F f, J j, U u);
}
