/*
 * Reads prediction models from the cache and converts each into a PredictionModelDTO holding its
 * prediction items and related dimensions. Both public loaders share toModel, which rebuilds the
 * item tree from the flat tree entry. Every row becomes an item in the DTO's flat list, and a row
 * whose pid names another row is also attached as a child of that row's item.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO.PredictionDim;
import kd.tmc.cff.business.dto.PredictionModelDTO.PredictionItem;
import kd.tmc.cff.common.enums.ITypeEnum;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * 读取预测模型（cff_predictionmodel）：项目集录入（树形分录 items_treeentry）及关联维度（relateddim_entry）
 */
public class PredictionModelRepository {

    private static final String ENTITY = "cff_predictionmodel";

    /** 预测模型，不存在时为 null */
    public static PredictionModelDTO loadModel(Long id) {
        DynamicObject model = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY, null);
        return model == null ? null : toModel(model);
    }

    /** 体系下可用的预测模型，按 id 排序 */
    public static List<PredictionModelDTO> loadModelBySystemId(Long systemId) {
        List<PredictionModelDTO> models = new ArrayList<>();
        // A null system id returns an empty list without querying.
        if (systemId == null) {
            return models;
        }
        // Only models of this system whose enable flag equals the enabled value are loaded; the
        // last argument asks for them ordered by id.
        for (DynamicObject model : BusinessDataServiceHelper.loadFromCache(ENTITY, null,
                new QFilter[] {new QFilter("bodysys", "=", systemId), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())},
                "id").values()) {
            models.add(toModel(model));
        }
        return models;
    }

    private static PredictionModelDTO toModel(DynamicObject model) {
        PredictionModelDTO dto = new PredictionModelDTO();
        Map<Long, PredictionItem> itemByRowId = new HashMap<>();
        for (DynamicObject row : model.getDynamicObjectCollection("items_treeentry")) {
            PredictionItem item = new PredictionItem();
            item.setSubjectId(row.getLong("items_subject.id"));
            item.setPredictionInputType(ITypeEnum.getByNumber(row.getString("items_inputtype"), PredictionInputTypeEnum.class));
            item.setInputModel(row.getString("items_inputmodel_real_tag"));
            itemByRowId.put(row.getLong("id"), item);
            dto.getPredictionItemList().add(item);
        }
        // Linking runs as a second pass because a child row may come before its parent, and after
        // the first pass every row id is in itemByRowId. Rows whose pid matches no row stay only
        // in the flat list.
        for (DynamicObject row : model.getDynamicObjectCollection("items_treeentry")) {
            PredictionItem parent = itemByRowId.get(row.getLong("pid"));
            if (parent != null) {
                parent.getChildrenItem().add(itemByRowId.get(row.getLong("id")));
            }
        }
        for (DynamicObject row : model.getDynamicObjectCollection("relateddim_entry")) {
            PredictionDim dim = new PredictionDim();
            dim.setDimId(row.getLong("relateddim_dim.id"));
            dim.setNumber(row.getString("relateddim_dimnumber"));
            dim.setCheckMultiObj(row.getBoolean("relateddim_checkmultiobj"));
            // Member ids come from the multi-select member field, in row order.
            for (DynamicObject member : row.getDynamicObjectCollection("relateddim_member_real")) {
                dim.getMemberIds().add(member.getLong("fbasedataid.id"));
            }
            dto.getPredictionDimList().add(dim);
        }
        return dto;
    }
}
