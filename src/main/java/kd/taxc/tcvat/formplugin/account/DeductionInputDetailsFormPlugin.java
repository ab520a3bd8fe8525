/*
 * Shows a bill list limited to the rows whose taxaccountserialno matches the value passed in the
 * form's custom parameters. As each row is packaged, it rewrites the display text of the jzjtxse,
 * xsehe and hfbl cells based on the row's consumertype. check compares the amount entered in the
 * model against the draft's queried taxamount through DeductionService. When that comparison
 * reports a problem, check shows an error and returns before the inherited check runs.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 进项落实明细表单插件
 */
public class DeductionInputDetailsFormPlugin extends AbstractEditPopFormPlugin{

	private DeductionService deductionService = new DeductionService();

	@Override
	public void initialize() {
		BillList billlist = this.getControl("billlistap");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The serial number comes from whoever opened the form, so the list shows only rows
		// sharing that value.
		QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
		billlist.setFilter(qFilter);
		billlist.addPackageDataListener(event -> packageData(event));
	}

	@Override
	public void registerListener(EventObject e) {
	}

	/**
	 * 格式化 jzjtxse、xsehe、hfbl 列的显示值
	 */
	public void packageData(PackageDataEvent event) {
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
		DynamicObject rowData = event.getRowData();
		// Only these three columns are touched: consumertype "4" blanks them to "--", consumertype
		// "5" reformats only hfbl, and any other type keeps the default text.
		if (columnDesc.getKey().equals("jzjtxse") || columnDesc.getKey().equals("xsehe") || columnDesc.getKey().equals("hfbl")) {
			String consumertype = rowData.getString("consumertype");
			if ("4".equals(consumertype)) {
				event.setFormatValue("--");
			} else if ("5".equals(consumertype)) {
				// 比例按百分比显示
				if (columnDesc.getKey().equals("hfbl")) {
					DecimalFormat df = new DecimalFormat("#0.00");
					// The stored fraction is scaled to a percentage with two decimals, e.g. hfbl
					// "0.125" gives 12.5 and is shown as "12.50%".
					String formatted = df.format(Double.parseDouble(rowData.getString("hfbl")) * 100);
					event.setFormatValue(formatted + "%");
				}
			}
		}
	}

	@Override
	protected void queryRightList(Map<String, Object> customParams) {
	}

	@Override
	protected boolean  check(Map<String,Object> customParams) {
		BigDecimal taxamount = deductionService.queryUpdateDraft(customParams, "taxamount");
		// A true result from the service makes this method show the error and return true without
		// reaching super.check.
		boolean result = deductionService.check(customParams, "inputtaxamount", (BigDecimal) this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT), taxamount);
		if (result) {
			this.getView().showErrorNotification(ResManager.loadKDString("即征即退进项税额应当小于或等于税额，请重新录入。", "DeductionInputDetailsFormPlugin_0", "taxc-tcvat"));
			return true;
		}
		return super.check(customParams);
	}
}
