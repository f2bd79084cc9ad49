/*
 * Turns a serialized analysis-report query into the prompt fragments an intelligent
 * fund-prediction flow needs, writing them back into the same inputs map that it returns. It
 * deserializes the query, loads the fund plan system, the prediction model and the prediction
 * setting, and checks each with CffAssertUtil and a localized message. From these it builds text
 * for the dimensions and data fields, the prediction periods, the per-item algorithm parameters
 * and impact factors, the cash holding range and the background. It also resolves the analysis
 * template for the requested organization, currency, subject and period scope. It stores the raw
 * query, the compressed template and the compressed setting in the page cache of the page named by
 * analysePageId, so that later steps on that page can read them.
 */
package kd.tmc.cff.formplugin.gpt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.SessionManager;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDTO;
import kd.tmc.cff.business.dto.cashsetting.CashSettingDefineEntryDTO;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.AccountMember;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.dto.dimesion.member.PeriodMember;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingParamEntryDTO;
import kd.tmc.cff.business.helper.CffParamConfigHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.CashSettingRepository;
import kd.tmc.cff.business.repository.PredictSettingRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysetpl.impl.AnalyseSchemeServiceImpl;
import kd.tmc.cff.business.utils.CommonUtils;
import kd.tmc.cff.common.enums.AmountUnitEnum;
import kd.tmc.cff.common.enums.CashFlowAttrEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.FlowType;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PredictAlgoEnum;
import kd.tmc.cff.common.utils.CffAssertUtil;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.formplugin.prediction.dto.PredictImpactFactorsDTO;
import kd.tmc.cff.formplugin.prediction.dto.PredictParamSettingDTO;
import kd.tmc.cff.formplugin.prediction.dto.PredictParamSettingInfoDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no per-call state apart from the constant, so each invokeAction call works only from its
 * inputs map and the repositories.
 */
public class PredictParamPrepareGPTAction implements IGPTAction {

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so localized
     * strings are looked up in this module's resources.
     */
    private static final String TMC_CFF_FORMPLUGIN = "tmc-cff-formplugin";

    @Override
    public Map<String, String> invokeAction(String actionId, Map<String, String> inputs) {
        String queryDTO = inputs.get("queryDTO");
        // Without a queryDTO nothing can be loaded, so the flow stops here with a localized hint
        // that points the user back to the analysis report page.
        if (EmptyUtil.isEmpty(queryDTO)) {
            String errorMsg = ResManager.loadKDString("抱歉，无法进入智能资金预测流程。请前往“资金预测>分析报告>资金预测分析”界面，通过操作“智能预测”唤起流程。",
                    "PredictParamPrepareGPTAction_13", TMC_CFF_FORMPLUGIN, new Object[0]);
            // The caller's map is mutated and returned as is, so any keys it already had travel
            // back together with errorMsg and opSuccess "0".
            inputs.put("errorMsg", errorMsg);
            inputs.put("opSuccess", "0");
            return inputs;
        }
        inputs.put("opSuccess", "1");

        // The query carries every id used below: the system, prediction model, prediction setting,
        // cash setting, organization, currency, periods and analysis scheme.
        AnalyseReportQueryDTO analyseReportQueryDTO = CffSerializeUtil.deserializeJson(queryDTO, AnalyseReportQueryDTO.class);
        //获取体系
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(analyseReportQueryDTO.getSystemId());
        CffAssertUtil.isNotNull(fundPlanSystem, ResManager.loadKDString("体系不存在，请检查。", "PredictParamPrepareGPTAction_0", TMC_CFF_FORMPLUGIN, new Object[0]));
        //获取预测模型
        PredictionModelDTO predictionModelDTO = PredictionModelRepository.loadModel(analyseReportQueryDTO.getPredictModelId());
        CffAssertUtil.isNotNull(predictionModelDTO, ResManager.loadKDString("请先配置体系下的预测模型。", "PredictParamPrepareGPTAction_14", TMC_CFF_FORMPLUGIN, new Object[0]));
        String dataDesc = buildDataDesc(fundPlanSystem);
        CffAssertUtil.isNotEmpty(dataDesc, ResManager.loadKDString("体系下未检查到维度信息，请检查。", "PredictParamPrepareGPTAction_2", TMC_CFF_FORMPLUGIN, new Object[0]));
        inputs.put("dataDesc", dataDesc);
        //预测点数
        Integer predictNum = analyseReportQueryDTO.getPredictNum();
        // The predictNum key is only added when the query has a value, so downstream steps must
        // handle the key being absent.
        if (EmptyUtil.isNoEmpty(predictNum)) {
            inputs.put("predictNum", predictNum.toString());
        }
        //预测期间范围
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        List<Long> predictPeriodScope = analyseReportQueryDTO.getPredictPeriodScope();
        // Walks the period dimension's members rather than the scope list, so names follow
        // dimension order. For members A, B, C and a scope of {C, A}, the result is "A、C", and
        // scope ids that are not members are dropped.
        String predictPeriodList = periodDim.getAllDimMemberList(PeriodMember.class)
                .stream()
                .filter(i -> predictPeriodScope.contains(i.getId()))
                .map(DimMember::getName)
                .collect(Collectors.joining("、"));
        inputs.put("predictPeriodList", predictPeriodList);

        //获取预测设置
        Long predictSettingId = analyseReportQueryDTO.getPredictSettingId();
        PredictSettingDTO predictSettingDTO = PredictSettingRepository.getById(predictSettingId);
        CffAssertUtil.isNotNull(predictSettingDTO, ResManager.loadKDString("体系下未配置智能预测方案设置，请检查。", "PredictParamPrepareGPTAction_4", TMC_CFF_FORMPLUGIN, new Object[0]));
        // The setting's data period is passed on as text, alongside the period names built above.
        inputs.put("dataPeriod", predictSettingDTO.getDataPeriod().toString());

        //构建预测参数信息
        String predictParam = buildPredictParamDesc(predictSettingDTO);
        inputs.put("predictParam", predictParam);
        //组织名称 ，币种名称
        inputs.put("orgName", analyseReportQueryDTO.getPredictOrgName());
        Long reportCurrencyId = analyseReportQueryDTO.getReportCurrencyId();
        Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        DimMember dimMemberById = currencyDim.getDimMemberById(reportCurrencyId);
        // If the report currency id is not a member of the currency dimension, the name falls back
        // to an empty string instead of failing.
        String reportCurrencyName = EmptyUtil.isEmpty(dimMemberById) ? "" : dimMemberById.getName();
        inputs.put("reportCurrencyName", reportCurrencyName);
        //现金流区间
        String cashFlowInfo = buildCashFlowInfo(analyseReportQueryDTO);
        inputs.put("cashFlowInfo", cashFlowInfo);

        // The background line is only formatted when the setting has background text, so an empty
        // setting adds no heading.
        String backgroundInfo = EmptyUtil.isEmpty(predictSettingDTO.getBackGroudInfo()) ? "" :
                String.format(ResManager.loadKDString("#行业背景及市场环境说明：%1$s", "PredictParamPrepareGPTAction_12", TMC_CFF_FORMPLUGIN, new Object[0]),
                        predictSettingDTO.getBackGroudInfo());
        inputs.put("backgroundInfo", backgroundInfo);

        //金额单位
        inputs.put("amountUnit", AmountUnitEnum.ONE.getName());

        //配置是否开启机器学习建模
        inputs.put("predictmodel", CffParamConfigHelper.isEnablePredictModel());
        //配置是否开启智能体分析预测
        inputs.put("predictAnalyse", CffParamConfigHelper.isEnableLLMAnalyse());

        //模板信息
        AnalyseTplTemplateDTO templateDTO = getAnalyseTplTemplateDTO(fundPlanSystem, analyseReportQueryDTO, predictionModelDTO);

        // The page cache is found by the analysePageId input, so the flow must pass the id of the
        // analysis page that will later read these entries.
        String pageId = inputs.get("analysePageId");
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        pageCache.put("queryDTO", queryDTO);
        // The template and the setting are stored compressed, while queryDTO is stored as the
        // original JSON string, so readers must use the matching form for each key.
        pageCache.put("templateDTO", CffSerializeUtil.compress(templateDTO));
        pageCache.put("predictSetting", CffSerializeUtil.compress(predictSettingDTO));
        // saveChanges follows all three puts so the entries are persisted to the page cache before
        // the inputs go back to the flow.
        pageCache.saveChanges();
        return inputs;
    }

    /**
     * 构建现金流信息 #最佳现金持有量区间为：上限（%1$s）、下限（%2$s）
     *
     * @param analyseReportQueryDTO 报告查询DTO
     * @return 描述
     */
    private String buildCashFlowInfo(AnalyseReportQueryDTO analyseReportQueryDTO) {
        // Returns an empty string in four cases: no cash setting id, no cash setting found, a
        // setting with no entries, or no entry for the predicted organization.
        if (EmptyUtil.isEmpty(analyseReportQueryDTO.getCashSettingId())) {
            return "";
        }
        CashSettingDTO cashSettingById = CashSettingRepository.getCashSettingById(analyseReportQueryDTO.getCashSettingId());

        if (EmptyUtil.isEmpty(cashSettingById) || EmptyUtil.isEmpty((Collection) cashSettingById.getCashSettingEntries())) {
            return "";
        }
        CashSettingDefineEntryDTO entryDTO = null;
        List<CashSettingDefineEntryDTO> cashSettingEntries = cashSettingById.getCashSettingEntries();
        for (CashSettingDefineEntryDTO cashSettingEntry : cashSettingEntries) {
            // Takes the first entry whose organization member equals the predicted organization
            // id. Objects.equals lets a null on either side count as no match instead of throwing.
            if (Objects.equals(cashSettingEntry.getOrgMember(), analyseReportQueryDTO.getPredictOrgId())) {
                entryDTO = cashSettingEntry;
                break;
            }
        }
        if (entryDTO == null) {
            return "";
        }
        String cashFlowTpl = ResManager.loadKDString("#最佳现金持有量区间为：上限（%1$s）、下限（%2$s）",
                "PredictParamPrepareGPTAction_11", TMC_CFF_FORMPLUGIN, new Object[0]);

        // stripTrailingZeros plus toPlainString gives compact, non-scientific text. For example,
        // 1500.00 becomes "1500" rather than "1.5E+3", and 20.50 becomes "20.5".
        return String.format(cashFlowTpl,
                CommonUtils.getBigDecimalValue(entryDTO.getCapitalCeiling()).stripTrailingZeros().toPlainString(),
                CommonUtils.getBigDecimalValue(entryDTO.getCapitalFloor()).stripTrailingZeros().toPlainString()
        );
    }

    /**
     * Builds, for each parameter entry, a title line naming the cash flow attribute and the
     * algorithm. It then adds an optional core-parameter line and an optional impact-factor line,
     * each ending with a newline.
     */
    private String buildPredictParamDesc(PredictSettingDTO predictSettingDTO) {
        String titleTpl = ResManager.loadKDString("（%1$s）“%2$s”类预测项目，请按照%3$s算法进行资金预测。",
                "PredictParamPrepareGPTAction_5", TMC_CFF_FORMPLUGIN, new Object[0]);
        String algoParamTpl = ResManager.loadKDString("算法模型的核心参数为：%1$s", "PredictParamPrepareGPTAction_6",
                TMC_CFF_FORMPLUGIN, new Object[0]);

        String impactFactTpl = ResManager.loadKDString("同时，需要考虑以下影响因素：%1$s", "PredictParamPrepareGPTAction_7",
                TMC_CFF_FORMPLUGIN, new Object[0]);

        StringBuilder paramDesc = new StringBuilder();
        // index only advances for entries that pass the enum check, so skipped entries leave no
        // gaps. With entries [valid, unknown algorithm, valid], the blocks are numbered 1 and 2.
        int index = 1;
        List<PredictSettingParamEntryDTO> paramEntryList = predictSettingDTO.getParamEntryList();
        for (PredictSettingParamEntryDTO predictSettingParamEntryDTO : paramEntryList) {
            PredictAlgoEnum predictAlgoEnum = ITypeEnum.getByNumber(predictSettingParamEntryDTO.getPredictAlgo(), PredictAlgoEnum.class);
            CashFlowAttrEnum cashFlowAttrEnum = ITypeEnum.getByNumber(predictSettingParamEntryDTO.getCashFlowAttr(), CashFlowAttrEnum.class);
            // Entries whose algorithm or cash flow attribute number matches no enum constant are
            // skipped entirely, including their parameters and factors.
            if (EmptyUtil.isEmpty(predictAlgoEnum) || EmptyUtil.isEmpty(cashFlowAttrEnum)) {
                continue;
            }
            paramDesc.append(String.format(titleTpl, index, cashFlowAttrEnum.getName(), predictAlgoEnum.getName()))
                    .append("\n");
            //构建字段
            String paramSettingTag = predictSettingParamEntryDTO.getParamSettingTag();
            if (EmptyUtil.isNoEmpty(paramSettingTag)) {
                // The raw algorithm number is passed on, and buildParamSettingByJson resolves it
                // to the enum again to find its control name.
                String settingDesc = buildParamSettingByJson(predictSettingParamEntryDTO.getPredictAlgo(), paramSettingTag);
                if (EmptyUtil.isNoEmpty(settingDesc)) {
                    paramDesc.append(String.format(algoParamTpl, settingDesc))
                            .append("\n");
                }
            }
            String impactFactorsTag = predictSettingParamEntryDTO.getImpactFactorsTag();
            if (EmptyUtil.isNoEmpty(impactFactorsTag)) {
                List<PredictImpactFactorsDTO> factorsDTOS = CffSerializeUtil.deserializeList(impactFactorsTag, PredictImpactFactorsDTO.class);
                if (EmptyUtil.isNoEmpty(factorsDTOS)) {
                    StringBuilder impactFactorsDesc = new StringBuilder();
                    for (PredictImpactFactorsDTO factorsDTO : factorsDTOS) {
                        // Each factor becomes "name:desc,". For factors (A, a) and (B, b), the
                        // trailing comma is removed below, which gives "A:a,B:b".
                        impactFactorsDesc.append(factorsDTO.getImpactName()).append(":").append(factorsDTO.getImpactDesc()).append(",");
                    }
                    if (impactFactorsDesc.length() > 0) {
                        impactFactorsDesc.deleteCharAt(impactFactorsDesc.length() - 1);
                    }
                    paramDesc.append(String.format(impactFactTpl, impactFactorsDesc))
                            .append("\n");
                }
            }
            index++;
        }
        return paramDesc.toString();
    }

    /**
     * 构建算法模型的核心参数
     *
     * @param algoNumber      算法编号
     * @param paramSettingTag json
     * @return 描述
     */
    private String buildParamSettingByJson(String algoNumber, String paramSettingTag) {
        // The parameter JSON can hold settings for several algorithms. Only the list belonging to
        // this entry's algorithm is used.
        PredictAlgoEnum predictAlgoEnum = PredictAlgoEnum.getByNumber(algoNumber);
        List<PredictParamSettingDTO> predictParamSettingDTOS = CffSerializeUtil.deserializeList(paramSettingTag,
                PredictParamSettingDTO.class);
        if (EmptyUtil.isEmpty(predictParamSettingDTOS) || EmptyUtil.isEmpty(predictAlgoEnum)) {
            return "";
        }
        // Settings are grouped by their algoName. When two settings share a name, the first keeps
        // its list.
        Map<String, List<PredictParamSettingInfoDTO>> paramInfoMap = predictParamSettingDTOS
                .stream()
                .collect(Collectors.toMap(
                        PredictParamSettingDTO::getAlgoName,//key
                        PredictParamSettingDTO::getParamSettingInfos,//value
                        (a, b) -> a//冲突时取早出现的
                ));
        // The lookup uses the enum's control name, not its number, so the algoName values in the
        // JSON must match the control name.
        List<PredictParamSettingInfoDTO> predictParamSettingInfoDTOS = paramInfoMap.get(predictAlgoEnum.getControlName());
        if (EmptyUtil.isEmpty(predictParamSettingInfoDTOS)) {
            return "";
        }
        StringBuilder settingDesc = new StringBuilder();
        for (PredictParamSettingInfoDTO predictParamSettingInfoDTO : predictParamSettingInfoDTOS) {
            // Parameters without a source name or a value are left out of the description.
            if (EmptyUtil.isEmpty(predictParamSettingInfoDTO.getSourceName())
                    || EmptyUtil.isEmpty(predictParamSettingInfoDTO.getParamValue())) {
                continue;
            }
            // Each parameter adds "name=value;", and the last semicolon is kept. For example, two
            // parameters give "p=1;d=0;".
            settingDesc.append(predictParamSettingInfoDTO.getSourceName())
                    .append("=")
                    .append(predictParamSettingInfoDTO.getParamValue()).append(";");
        }
        // If every parameter was skipped, an empty string is returned, and the caller then omits
        // the core-parameter line.
        if (EmptyUtil.isEmpty(settingDesc)) {
            return "";
        }
        return settingDesc.toString();
    }

    /**
     * 构建数据描述
     *
     * @param fundPlanSystem 体系
     * @return 描述
     */
    private String buildDataDesc(FundPlanSystem fundPlanSystem) {
        // Starts with the instruction to use the whole data set, then a colon and "number:name,"
        // for every main dimension of the system.
        StringBuilder dataDesc = new StringBuilder(ResManager.loadKDString("请注意：无需对所提供数据进行筛选，请直接基于整个数据集进行预测。以下为数据中的维度、字段说明",
                "PredictParamPrepareGPTAction_10", TMC_CFF_FORMPLUGIN, new Object[0]));
        dataDesc.append(":");

        for (Dimension dimension : fundPlanSystem.getMainDimList()) {
            if (dimension.getDimType().isCompany()) {
                // Company-type dimensions are marked as a data dimension rather than the company
                // being predicted, so the organization name passed separately is not mixed up with
                // this column.
                dataDesc.append(dimension.getNumber()).append(":").append(dimension.getName()).append("(是数据维度，非预测公司)").append(",");
            } else {
                dataDesc.append(dimension.getNumber()).append(":").append(dimension.getName()).append(",");
            }
        }
        // The header and the colon already make the builder non-empty, so this legend of fixed
        // fields (Period:amt, amt, msg and the mae, mape, rmse and mase metrics) is always
        // appended.
        if (dataDesc.length() > 0) {
            dataDesc.append("Period:amt").append(":").append(ResManager.loadKDString("期间成员:金额", "PredictParamPrepareGPTAction_3", TMC_CFF_FORMPLUGIN, new Object[0])).append(",");
            dataDesc.append("amt").append(":").append(ResManager.loadKDString("预测额度", "PredictParamPrepareGPTAction_1", TMC_CFF_FORMPLUGIN, new Object[0])).append(",");
            dataDesc.append("msg").append(":").append(ResManager.loadKDString("关键信息说明", "PredictParamPrepareGPTAction_8", TMC_CFF_FORMPLUGIN, new Object[0])).append(",");
            dataDesc.append("mae").append(":").append(String.format(ResManager.loadKDString("%1$s验证指标", "PredictParamPrepareGPTAction_9", TMC_CFF_FORMPLUGIN, new Object[0]), "MAE")).append(",");
            dataDesc.append("mape").append(":").append(String.format(ResManager.loadKDString("%1$s验证指标", "PredictParamPrepareGPTAction_9", TMC_CFF_FORMPLUGIN, new Object[0]), "MAPE(%)")).append(",");
            dataDesc.append("rmse").append(":").append(String.format(ResManager.loadKDString("%1$s验证指标", "PredictParamPrepareGPTAction_9", TMC_CFF_FORMPLUGIN, new Object[0]), "RMSE")).append(",");
            dataDesc.append("mase").append(":").append(String.format(ResManager.loadKDString("%1$s验证指标", "PredictParamPrepareGPTAction_9", TMC_CFF_FORMPLUGIN, new Object[0]), "MASE")).append(",");
        }
        if (dataDesc.length() > 0) {
            // Removes the comma left by the last legend entry.
            dataDesc.deleteCharAt(dataDesc.length() - 1);
        }
        return dataDesc.toString();
    }

    /**
     * 按预测范围获取分析模板
     *
     * @param system       体系
     * @param queryDTO     查询DTO
     * @param predictModel 预测模型
     * @return 分析模板
     */
    private AnalyseTplTemplateDTO getAnalyseTplTemplateDTO(FundPlanSystem system, AnalyseReportQueryDTO queryDTO, PredictionModelDTO predictModel) {
        //预测组织id
        Long predictOrgId = queryDTO.getPredictOrgId();
        //预测币种id
        List<Long> predictCurrencyId = queryDTO.getPredictCurrencyId();

        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        // When the query names no currencies, every enabled currency of the system is used,
        // narrowed to the model's currency scope if it has one. With enabled {1, 2, 3} and a model
        // scope of {2, 4}, the result is [2].
        if (EmptyUtil.isEmpty(predictCurrencyId)) {
            List<Long> systemCurrencyIds = currencyDim.getAllDimMemberList()
                    .stream()
                    .filter(DimMember::isEnable)
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
            Set<Long> memberScopeByDimNumber = predictModel
                    .getMemberScopeByDimNumber(CffDimensionEnum.CURRENCY.getNumber());
            if (EmptyUtil.isEmpty(memberScopeByDimNumber)) {
                predictCurrencyId = systemCurrencyIds;
            } else {
                predictCurrencyId = memberScopeByDimNumber
                        .stream()
                        .filter(systemCurrencyIds::contains)
                        .collect(Collectors.toList());
            }
            // An empty result here means no enabled currency falls inside the model's scope, and
            // that is checked before the template is requested.
            CffAssertUtil.isNotEmpty(predictCurrencyId,
                    ResManager.loadKDString("查询失败，该体系下暂无可用状态下的币种维度成员，请确认。", "AnalyseReportQueryServiceImpl_1", "tmc-cff-business", new Object[0]));
        }

        AnalyseTplSettingDTO settingDTO = new AnalyseTplSettingDTO();
        settingDTO.setSchemeId(queryDTO.getAnalyseSchemeId());
        settingDTO.setModelDTO(predictModel);
        // The scheme's default filter is enabled together with the explicit dimension map built
        // below.
        settingDTO.setUseDefaultFilter(true);
        //维度筛选器
        Map<Long, List<Long>> dimMap = new HashMap<>(8);
        DimMember dimMemberById = orgDim.getDimMemberById(predictOrgId);
        CffAssertUtil.isNotNull(dimMemberById, "dimMemberById is null");
        // The organization scope is the enabled descendants of the predicted organization, plus
        // the organization itself if it is enabled. It is then intersected with the model's
        // organization scope when one exists.
        List<Long> orgIds = dimMemberById
                .getAllChildMember()
                .stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        if (dimMemberById.isEnable()) {
            orgIds.add(predictOrgId);
        }
        Set<Long> orgScope = predictModel.getMemberScopeByDimNumber(CffDimensionEnum.ORG.getNumber());
        if (EmptyUtil.isNoEmpty(orgScope)) {
            orgIds = orgIds.stream().filter(orgScope::contains).collect(Collectors.toList());
        }
        dimMap.put(orgDim.getId(), orgIds);
        dimMap.put(currencyDim.getId(), predictCurrencyId);

        List<AccountMember> allDimMemberList = subjectDim.getAllDimMemberList(AccountMember.class);
        //科目流向
        Map<Long, FlowType> flowTypeMap = allDimMemberList
                .stream()
                .collect(Collectors.toMap(
                        DimMember::getId,//key
                        AccountMember::getFlowType//value
                ));
        //最底层科目 && (流入 | 流出)
        List<Long> subjectIdScopes = new ArrayList<>(16);
        // Keeps a prediction item's subject only when the item has no children and its subject's
        // flow type is IN or OUT. Subjects missing from the dimension get a null flow type and are
        // excluded.
        for (PredictionModelDTO.PredictionItem predictionItem : predictModel.getPredictionItemList()) {
            FlowType flowType = flowTypeMap.get(predictionItem.getSubjectId());
            if (EmptyUtil.isEmpty((Collection) predictionItem.getChildrenItem()) && (flowType == FlowType.IN || flowType == FlowType.OUT)) {
                subjectIdScopes.add(predictionItem.getSubjectId());
            }
        }
        dimMap.put(subjectDim.getId(), subjectIdScopes);
        // The period filter is the query's scope as given, the same list used for
        // predictPeriodList above.
        dimMap.put(periodDim.getId(), queryDTO.getPredictPeriodScope());
        settingDTO.setDimMap(dimMap);

        // The template is resolved from the scheme id, the model and the dimension map. A null
        // result is checked before returning.
        AnalyseTplTemplateDTO template = new AnalyseSchemeServiceImpl().getAnalyseTemplateByParam(settingDTO);
        CffAssertUtil.isNotNull(template, "template is null");
        return template;
    }


}
