/*
 * Before save, resolves the dimension member references of imported rows to member ids. The body
 * system is taken from the first row's bodysys and used for all rows. For each row, org, the
 * mapped entry fields and the custom-dimension fields are looked up by name or number among that
 * system's members and rewritten as id references. A row whose lookup throws is logged as failed
 * and removed from the batch, and the rest continue to save.
 */
package kd.tmc.cff.formplugin.historyinout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.property.HistoryInOutDetailProp;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 历史收支明细导入插件
 */
public class HistoryInOutDetailImport extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
		super.beforeSave(billDatas, logger);
		// The whole batch is resolved against the first row's system; exceptions from
		// getFundSystem are not caught here and leave beforeSave.
		FundPlanSystem fundPlanSystem = getFundSystem(billDatas.get(0));
		// Non-custom dimensions are keyed by number; Collectors.toMap throws IllegalStateException
		// if two share a number.
		Map<String, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().filter(dimension -> !dimension.getDimType().isCustomDim()).collect(Collectors.toMap(Dimension::getNumber, Function.identity()));
		Map<String, Dimension> propCustomDimensionMap = getCustomDimensionMap(fundPlanSystem);
		Iterator<ImportBillData> iterator = billDatas.iterator();
		while(iterator.hasNext()){
			String message = null;
			ImportBillData rowData = iterator.next();
			JSONObject data = rowData.getData();
			try {
				setMemberValue(data, dimensionMap, propCustomDimensionMap);
			} catch (Exception exc) {
				message = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
			} finally {
				// The finally block fails the row only when a message was captured, and removing
				// it through the iterator keeps it out of billDatas while the loop goes on.
				if (StringUtils.isNotEmpty(message)){
					logger.log(rowData.getStartIndex(), message).fail();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 获取自定义维度（prop=维度）
	 */
	private Map<String, Dimension> getCustomDimensionMap(FundPlanSystem fundPlanSystem){
		// Each custom dimension is keyed by the entry field that its stored sequence maps to,
		// matching the keys read in setMemberValue.
		Map<Long, Integer> customDimSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(fundPlanSystem.getId());
		List<Dimension> customDimensionList = fundPlanSystem.getDimList().stream().filter(dimension -> dimension.getDimType().isCustomDim()).collect(Collectors.toList());
		Map<String, Dimension> propCustomDimensionMap = new HashMap<>(3);
		for (Dimension dimension : customDimensionList) {
			Integer storeSeq = customDimSeqMap.get(dimension.getId());
			String prop = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(storeSeq);
			propCustomDimensionMap.put(prop, dimension);
		}
		return propCustomDimensionMap;
	}

	/**
	 * 根据第一行数据获取系统
	 * @param importBillData 第一行数据信息
	 * @return 系统
	 */
	private FundPlanSystem getFundSystem(ImportBillData importBillData){
		JSONObject jsonObject = importBillData.getData();
		@SuppressWarnings("unchecked")
		Map<String, Object> system = (Map<String, Object>)jsonObject.get("bodysys");
		if (system == null) {
			throw new KDBizException(ResManager.loadKDString("体系为必要字段，请填写。", "HistoryInOutDetailImport_0", "tmc-fpm-formplugin"));
		}
		Object importProp = system.get("importprop");
		Object filterValue;
		QFilter qFilter;
		// Lookup is by name only when importProp is "name"; any other value, including none, looks
		// up by number.
		if ("name".equals(importProp)) {
			filterValue = system.get("name");
			qFilter = new QFilter("name", "=", filterValue);
		} else {
			filterValue = system.get("number");
			qFilter = new QFilter("number", "=", filterValue);
		}
		// If several systems match, the first returned primary key is used.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cff_bodysysmanage", new QFilter[]{qFilter}, null, -1);
		if (EmptyUtil.isEmpty(ids)) {
			throw new KDBizException(String.format(ResManager.loadKDString("导入失败，系统中不存在编码或名称为%s的体系记录，请确认。", "HistoryInOutDetailImport_1", "tmc-fpm-formplugin"), filterValue));
		}
		return BodySystemRepository.loadSystem((Long)ids.get(0));
	}

	/**
	 * 根据名称或编码设置维度成员id
	 */
	@SuppressWarnings("unchecked")
	private void setMemberValue(Map<String, Object> importData, Map<String, Dimension> dimensionMap, Map<String, Dimension> propCustomDimensionMap){

		Map<String, Object> orgMap =(Map<String, Object>)importData.get("org");
		// The header org reference is resolved against the system's ORG dimension.
		replaceNumberById(orgMap, dimensionMap.get(DimensionType.ORG.getNumber()));

		JSONArray jsonArray = (JSONArray)importData.get("entry");
		for (Object entryMember : jsonArray) {
			Map<String, Object> entryMap = (Map<String, Object>)entryMember;
			// ENTRY_IMPORT_PROP_DIM_TYPE_MAP pairs each entry field with a dimension number;
			// fields the row does not carry are skipped.
			for (Map.Entry<String, String> entry : HistoryInOutDetailProp.ENTRY_IMPORT_PROP_DIM_TYPE_MAP.entrySet()) {
				String prop = entry.getKey();
				if (!entryMap.containsKey(prop)){
					continue;
				}
				String dimensionNumber = entry.getValue();
				Dimension dimension = dimensionMap.get(dimensionNumber);
				Map<String, Object> objectMap = (Map<String, Object>)entryMap.get(prop);
				replaceNumberById(objectMap, dimension);
			}
			for (String customProp : CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.values()) {
				if (!entryMap.containsKey(customProp)){
					continue;
				}
				Dimension dimension = propCustomDimensionMap.get(customProp);
				Map<String, Object> objectMap = (Map<String, Object>)entryMap.get(customProp);
				replaceNumberById(objectMap, dimension);
			}
		}
	}

	/**
	 * 根据名称或编码设置维度成员id
	 */
	private void replaceNumberById(Map<String, Object> importData, Dimension dimension){
		String importProp = (String)importData.get("importprop");
		// References already marked "id" are left as they are; otherwise importprop is switched to
		// "id" first, so a match turns {importprop:"number", number:"A01"} into {importprop:"id",
		// number:"A01", id:<member id>}.
		if ("id".equals(importProp)) {
			return;
		} else {
			importData.put("importprop", "id");
		}
		String filterValue;
		if ("name".equals(importProp)) {
			filterValue = (String)importData.get("name");
			// The first member whose name equals the value exactly is used, with no trimming or
			// case folding.
			Optional<DimMember> findByName = dimension.getAllDimMemberList().stream().filter(member -> member.getName().equals(filterValue)).findFirst();
			if (findByName.isPresent()){
				DimMember dimMember = findByName.get();
				importData.put("id", dimMember.getId());
				return;
			}
		} else {
			filterValue = (String)importData.get("number");
			Optional<DimMember> findByNumber = dimension.getAllDimMemberList().stream().filter(member -> member.getNumber().equals(filterValue)).findFirst();
			if (findByNumber.isPresent()){
				DimMember dimMember = findByNumber.get();
				importData.put("id", dimMember.getId());
				return;
			}
		}
		// When no member matches, the exception carries the value and dimension name, and
		// beforeSave logs it against the row.
		throw new KDBizException(String.format(ResManager.loadKDString("导入失败，对应体系下不存在编码或名称为%1$s的%2$s成员信息，请确认。", "HistoryInOutDetailImport_2", "tmc-fpm-formplugin"), filterValue, dimension.getName()));
	}

}
