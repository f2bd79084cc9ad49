/*
 * Drives a dialog for editing a metric formula: a left tree lists the base forecast metric members
 * of a model, and a right tree lists operator symbols. Clicking a node appends "[id]" or the
 * symbol text to the expression field. Every change to the expression runs validatorExpress, which
 * extracts the bracketed ids, rejects bad sign sequences, looks up member names and writes either
 * a readable description or an error into the two description fields. On "comfirm" the same
 * validation runs with the operation event, so failures cancel the operation. Success returns
 * expression and description to the parent view and closes the dialog.
 */
package kd.tmc.cff.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.OperationSymbolEnum;
import kd.tmc.cff.common.utils.NumberUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 公式编辑控件
 */
public class MetricFormulaEdit extends AbstractFormPlugin implements ClickListener , TreeNodeQueryListener , TreeNodeClickListener {

    /**
     * Grey colour for metric nodes outside the enabled id list; such nodes still appear, but
     * treeNodeClick ignores clicks on them.
     */
    private static final String DISABLE_NODE_COLOR = "#c6c6c6";
    private static final Log logger = LogFactory.getLog( MetricFormulaEdit.class );

    /**
     * Both trees send clicks to treeNodeClick, which tells them apart by control key.
     * queryTreeNodeChildren has no listener registered because both trees are built complete up
     * front.
     */
    @Override
    public void registerListener( EventObject e ) {
        super.registerListener( e );
        // 左边科目树
        TreeView accountTreeView =this.getView().getControl( "accounttreeviewap" );
        accountTreeView.addTreeNodeClickListener( this );
        // 右边运算符树
        TreeView calcTreeView = this.getView().getControl( "calcctreeviewap" );
        calcTreeView.addTreeNodeClickListener( this );
    }

    @Override
    public void afterCreateNewData( EventObject e ) {
        super.afterCreateNewData( e );
        // 表单传入参数
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 模板id
        Object modelId = fsp.getCustomParam( "model" );
        // 指标id
        Object metricId = fsp.getCustomParam( "id" );
        // 可用指标id
        String enableIdsStr =( String ) fsp.getCustomParam( "enableIds" );
        // enableIds arrives as a JSON array string of longs. When it is absent the list is empty,
        // and elsewhere an empty list means every metric is enabled.
        List< Long > enableIds = Optional.ofNullable( enableIdsStr ) .map( ( ids -> JSONArray.parseArray( ids ,Long.class ) ) )
                .orElseGet( ( ) -> new ArrayList<>( ) );
        // 加载指标树
        this.initMetricTree( modelId ,metricId ,enableIds );
        // 点击设置公式传入的表达式
        Object express = fsp.getCustomParam( "expression" );
        // 点击设置公式传入的表达式描述
        Object expressDesc = fsp.getCustomParam( "expressiondesc" );
        // The caller's expression and description are shown as given. The description is kept in
        // both expressiondesc and expressiondesc_tag, and afterDoOperation returns the tag copy.
        this.getModel().setValue( "expression" ,express );
        this.getModel().setValue( "expressiondesc" ,expressDesc );
        this.getModel().setValue( "expressiondesc_tag" ,expressDesc );
        TreeView accountTreeView =this.getView().getControl( "accounttreeviewap" );
        // Keeps the top node of the metric tree visible. Clicks on it are ignored because its
        // parent id is empty.
        accountTreeView.setRootVisible( true );
        // 加载运算符树
        this.initOperationTree( );
    }

    /**
     * 校验表达式正确性
     * 1.表达式校验通过再点击确定
     * 2.表达式校验通过后，将表达式即时更新到名称`表达式`输入框中
     *
     * @param args events
     */
    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args ) {
        super.beforeDoOperation( args );
        // Only the "comfirm" key validates here. Passing args lets validation errors cancel the
        // operation instead of only being written into the description.
        AbstractOperate op = ( AbstractOperate ) args.getSource();
        // 获取标识
        String operateKey = op.getOperateKey();
        // 点击确定触发该事件
        if( "comfirm".equals( operateKey ) ) {
            // 获取左边输入表达式
            Object express = this.getModel().getValue( "expression" );
            // 校验表达式输入的正确性
            this.validatorExpress( express ,args );
        }
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs afterDoOperationEventArgs ) {
        super.afterDoOperation( afterDoOperationEventArgs );
        AbstractOperate op = ( AbstractOperate ) afterDoOperationEventArgs.getSource();
        // 获取标识
        String operateKey = op.getOperateKey();
        // The success check ensures nothing is returned to the parent when the confirm operation
        // did not succeed.
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // 点击确定触发该事件
        if( "comfirm".equals( operateKey )  && result.isSuccess() ) {
            // 获取左边输入表达式
            String express = ( String ) this.getModel().getValue( "expression" );
            // The tag field is returned, not expressiondesc. initExpressDesc and showErrorMsg
            // always write the two together.
            String expressDesc = ( String ) this.getModel().getValue( "expressiondesc_tag" );
            // 返回左边输入表达式
            Map< String ,String > resultMap = new HashMap< String ,String >( ) {
                private static final long serialVersionUID = 1L;
                {
                    this.put( "expression" ,express );
                    // 返回表达式描述
                    this.put( "expressiondesc" , expressDesc );
                }
            };
            // Data is handed to the parent before the view closes.
            this.getView().returnDataToParent( resultMap );
            this.getView().close( );
        }
    }

    /**
     * 树节点点击事件
     *
     * @param evt event
     */
    public void treeNodeClick( TreeNodeEvent evt ) {
        Control control = ( Control ) evt.getSource( );
        String key = control.getKey( );
        // 当控件key为accounttreeviewap时才向表达式输入框中拼接科目id
        switch ( key ) {
            case "accounttreeviewap":
                // 根节点不处理
                Long selectNodeId = Optional.ofNullable( evt.getNodeId( ) ) .map( o -> Long.valueOf( o.toString( ) ) )
                        .orElseGet( ( ) -> null );
                // The top node is the only node whose parent id is set to "" in initMetricTree,
                // so clicking it appends nothing.
                if( selectNodeId == null || evt.getParentNodeId( ).toString( ).isEmpty( ) ) {
                    return;
                }
                // 模板下可用指标id
                String enableIdsStr =( String ) this.getView( ).getFormShowParameter( ).getCustomParam( "enableIds" );
                List< Long > enableIds = Optional.ofNullable( enableIdsStr ) .map( ( ids -> JSONArray.parseArray( ids ,Long.class ) ) )
                        .orElseGet( ( ) -> new ArrayList<>( ) );
                // 禁用的节点不可选中
                if( !enableIds.isEmpty( ) && !enableIds.contains( selectNodeId ) ) {
                    return;
                }
                // 获取当前表达式
                String formula = Optional.ofNullable( this.getModel( ).getValue( "expression" ) ) .map( Objects::toString )
                         .orElseGet( ( ) -> "" );
                // 拼接选中节点id到表达式中
                String newValue =String.format( "%s[%s]",formula ,selectNodeId );
                // Changing the expression triggers propertyChanged, which revalidates and
                // refreshes the description.
                this.getModel( ).setValue( "expression" ,newValue );
                break;
            case "calcctreeviewap":
                TreeView calcTreeView =this.getView( ).getControl( "calcctreeviewap" );
                // Category ids are "sub-<id>" and the root id is "root-0", both built in this
                // class. Only symbol leaves have plain numeric ids.
                String selectId = Optional.ofNullable( evt.getNodeId( ) ) .map( Objects::toString ) .orElseGet( ( ) -> null );
                // 运算树中根节点和分类节点不是符号
                if( selectId.startsWith( "sub" ) || selectId.startsWith( "root" )  ) {
                    return;
                }
                // 获取选中符号text和expression
                String symbol = Optional.ofNullable( calcTreeView.getTreeState( ) .getFocusNode( ) .get( "text" ) ) .map( Objects::toString )
                        .orElseGet( ( ) -> "" );
                String expressTag = Optional.ofNullable( this.getModel( ).getValue( "expression" ) ) .map( Objects::toString )
                        .orElseGet( ( ) -> "" );
                // 拼接选中符号到表达式中
                this.getModel( ).setValue( "expression" ,String.format( "%s%s",expressTag ,symbol ) );
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged( PropertyChangedArgs e ) {
        super.propertyChanged( e );
        String name = e.getProperty( ).getName( );
        ChangeData[] changeData = e.getChangeSet( );
        // Only the first change entry is read.
        Object newValue = changeData[ 0 ].getNewValue( );
        Object oldValue = changeData[ 0 ].getOldValue( );
        if( "expression".equals( name ) ) {
            // Over 2000 characters, the change is rolled back to the old value, or "" when there
            // was none, and validation is skipped.
            if( newValue.toString( ).length( ) > 2000 ) {
                this.getView( )
                        .showErrorNotification(
                                ResManager.loadKDString( "公式长度小于等于2000个字符。",
                                        "MetricFormulaEdit_08" ,"tmc-cff-formplugin" ,new Object[ 0 ] )
                        );
                this.getModel( ).setValue( "expression" ,oldValue == null ? "" : oldValue );
                return;
            }
            // 左边表达式框内容更新后即时更新在"表达式描述"框中
            this.validatorExpress( newValue ,null );
        }
    }

    @Override
    public void queryTreeNodeChildren( TreeNodeEvent treeNodeEvent ) {

    }

    /**
     * 加载指标树
     * @param modelId 模板id
     * @param metricId 维度指标ID
     * @param enableIds 可用的指标IDs
     */
    private void initMetricTree( Object modelId ,Object metricId ,List< Long > enableIds ) {
        // 指标项
        String rootName = ResManager.loadKDString( "指标项" ,"MetricFormulaEdit_12" ,"tmc-cff-formplugin" ,new Object[ 0 ] );
        // 根节点
        TreeNode root = new TreeNode( "" ,BigDecimal.ZERO.toString( ) ,rootName );
        // 构造树
        Map< String , TreeNode > allNode = this.getMetricAllNodeByModelId( modelId ,metricId );
        // 寻找根节点（科目id为0）
        for( Map.Entry< String ,TreeNode > entry : allNode.entrySet( ) ) {
            TreeNode node = entry.getValue( );
            // The synthetic node built from a null row has id "0" and sits first in the
            // LinkedHashMap, so the loop stops at the first entry.
            if( "0".equals( node.getId( ) ) || node.getId( ) == null ) {
                root = node;
                break;
            }
        }
        // buildTree hangs every queried node under this root or under its queried parent. Clearing
        // the root's parent afterwards makes the view treat it as top level.
        this.buildTree( allNode ,root ,enableIds );
        root.setParentid( "" );
        TreeView treeleft = this.getView( ).getControl( "accounttreeviewap" );
        // 清空原树结构
        treeleft.deleteAllNodes( );
        // 更新根节点
        treeleft.updateNode( root );
        // 添加根节点
        treeleft.addNode( root );
        // 展开科目树
        treeleft.expand( root.getId( ) );
    }

    /**
     * 加载运算符树
     */
    private void initOperationTree( ) {
        // 表达式符号
        String rootName = ResManager.loadKDString( "表达式符号" ,"MetricFormulaEdit_04" ,"tmc-cff-formplugin" ,new Object[ 0 ] );
        // The "root-" prefix makes treeNodeClick ignore clicks on this node.
        TreeNode root = new TreeNode( "" ,String.format( "%s-%s" ,"root" ,BigDecimal.ZERO.toString( ) ) ,rootName );
        // 子结点
        List< TreeNode > subNodes = new ArrayList<>( 10 );
        // 计算符号
        TreeNode calcSummaryNode =
                this.buildSummarySubTree( subNodes ,OperationSymbolEnum.getValueOfAllElement( ),
                ResManager.loadKDString( "计算符号" ,"MetricFormulaEdit_05" ,"tmc-cff-formplugin" ,new Object[ 0 ] ) ,root );
        root.setChildren( subNodes );
        TreeView tree = this.getView( ).getControl( "calcctreeviewap" );
        // 添加运算符树
        tree.updateNode( root );
        tree.addNode( root );
        // 展开计算符号节点和根节点
        tree.expand( calcSummaryNode.getId( ) );
        tree.expand( root.getId( ) );
    }

    /**
     * Adds one category node to subNodes, with one leaf per symbol string, and returns it so the
     * caller can expand it.
     */
    private TreeNode buildSummarySubTree( List< TreeNode > subNodes ,String[ ] symbols ,String name ,TreeNode root ) {
        // 创建一级结点
        String summaryId = String.valueOf( DB.genGlobalLongId( ) );
        // The "sub-" prefix marks the node as a category that treeNodeClick skips.
        TreeNode summaryNode = new TreeNode( root.getId( ) ,String.format( "%s-%s" ,"sub" ,summaryId ) ,name );
        List< TreeNode > sonNodes = new ArrayList<>( symbols.length );
        // 创建其下子结点
        for( String value : symbols ) {
            // Leaf text is the symbol string itself, which treeNodeClick appends verbatim.
            TreeNode node = new TreeNode( summaryId ,String.valueOf( DB.genGlobalLongId( ) ) ,value );
            sonNodes.add( node );
        }
        summaryNode.setChildren( sonNodes );
        subNodes.add( summaryNode );
        return summaryNode;
    }

    /**
     * 查询模板下的指标项并生成树结点
     * @param modelId 模板id
     * @param metricId 维度指标ID
     * @return treeNode集合
     */
    private Map< String ,TreeNode > getMetricAllNodeByModelId( Object modelId ,Object metricId ) {
        // Insertion order is kept: the synthetic "0" node first, then rows in the query's "level"
        // order.
        Map< String ,TreeNode > allNode = new LinkedHashMap<>( 16 );
        allNode.put( "0" ,this.createTreeNode( null ) );
        List< QFilter > qFilters = new ArrayList<>( 4 );
        // Only enabled, status "C" metric members of this model with forecast use and base type
        // are offered.
        qFilters.add( new QFilter( "enable" ,"=" ,"1" ) );
        qFilters.add( new QFilter( "status" ,"=" ,"C" ) );
        qFilters.add( new QFilter( "bodysystem" ,"=" ,modelId ) );
        qFilters.add( new QFilter( "dimtype" ,"=" ,DimsionEnums.METRIC.getNumber( ) ) );
        qFilters.add( new QFilter( "metricuse" ,"=" ,MetricMemberUseTypeEnum.FORECAST.getValue( ) ) );
        qFilters.add( new QFilter( "metrictype" ,"=" ,MetricMemberTypeEnum.BASE.getValue() ) );
        // Excludes the metric whose formula is being edited, so it cannot reference itself.
        if( null != metricId ) {
            qFilters.add( new QFilter( "id" ,"!=" ,metricId ) );
        }
        // level is selected both as dseq and as level; createTreeNode reads only level.
        String selectFields =
                "id as id,"
                        + "name as name,"
                        + "number as number,"
                        + "parent.id as parentid,"
                        + "isleaf,"
                        + "longnumber,"
                        + "level as dseq,"
                        + "level,"
                        + "sourceid,"
                        + "sourceparentid";
        // try-with-resources closes the DataSet after the rows are read into tree nodes.
        try( DataSet dataSet = QueryServiceHelper.queryDataSet(
                "SubjectFormula.getSubjectTreeOfFormula" ,"cff_member" ,
                selectFields ,qFilters.toArray( new QFilter[ 0 ] ) ,"level" ) ) {
            while ( dataSet.hasNext( ) ) {
                Row row = dataSet.next( );
                // Rows with an empty id are skipped, so every map key except "0" is a member id.
                if( EmptyUtil.isNotEmpty( row.getString( "id" ) ) ) {
                    TreeNode treeNode = this.createTreeNode( row );
                    allNode.put( row.getString( "id" ) ,treeNode );
                }
            }
        }
        return allNode;
    }

    /**
     * 创建树结点
     * @param nodeData 指标项查询行，为空时创建根节点
     * @return tree treeNode
     */
    private TreeNode createTreeNode( Row nodeData ) {
        TreeNode node = new TreeNode( );
        // 指标项
        String rootName = ResManager.loadKDString( "指标项" ,"MetricFormulaEdit_12" ,"tmc-cff-formplugin" ,new Object[ 0 ] );
        // A null row yields the synthetic top node: id "0", empty parent, number "ROOT", level 0,
        // not a leaf.
        node.setId( ( nodeData == null ) ? "0" : nodeData.getString( "id" ) );
        node.setParentid( ( nodeData == null ) ? "" : nodeData.getString( "parentid" ) );
        node.setText( ( nodeData == null ) ? rootName : nodeData.getString( "name" ) );
        Map< String ,Object > data = new HashMap<>( 16 );
        data.put( "id",( nodeData == null ) ? "0" : nodeData.getString( "id" ) );
        data.put( "name",( nodeData == null ) ? rootName : nodeData.getString( "name" ) );
        data.put( "number",( nodeData == null ) ? "ROOT" : nodeData.getString( "number" ) );
        data.put( "parentid",( nodeData == null ) ? "" : nodeData.getString( "parentid" ) );
        // The synthetic node stores "" for the source ids, while real rows store Long values, so
        // the type of these entries depends on the node.
        data.put( "sourceid",( nodeData == null ) ? "" : nodeData.getLong( "sourceid" ) );
        data.put( "sourceparentid",( nodeData == null ) ? "" : nodeData.getLong( "sourceparentid" ) );
        data.put( "isleaf",( nodeData == null ) ? Boolean.FALSE : nodeData.getBoolean( "isleaf" ) );
        data.put( "level",( nodeData == null ) ? Integer.valueOf( 0 ) : nodeData.getInteger( "level" ) );
        node.setData( data );
        return node;
    }

    /**
     * 构造树结构
     * @param map 树结点的set集合
     * @param root 根节点
     * @param enableIds 可用的指标IDs
     */
    private void buildTree( Map< String ,TreeNode > map ,TreeNode root ,List< Long > enableIds ) {
        // Nodes are linked by object reference, so a child can be attached whether its parent
        // entry comes before or after it.
        for( Map.Entry< String ,TreeNode > entry : map.entrySet( ) ) {
            String id = entry.getKey( );
            TreeNode node = entry.getValue( );
            String partntId = node.getParentid( );
            // Greying depends only on the id being absent from a non-empty list; the node is still
            // added to the tree.
            if( !enableIds.isEmpty( ) && !enableIds.contains( Long.valueOf( id ) ) ) {
                node.setColor( DISABLE_NODE_COLOR );
            }
            // Nodes with an empty parent id, such as the synthetic "0" node, are left unattached
            // here.
            if( EmptyUtil.isNotEmpty( partntId ) ) {
                // A parent id of "0", or one not among the queried nodes (for example a parent
                // filtered out by status), places the node directly under the root, so it still
                // appears.
                if( "0".equals( partntId ) || map.get( partntId ) == null ) {
                    // 过滤根节点
                    if( id.equals( root.getId( ) ) ) {
                        continue;
                    }
                    root.addChild( node );
                }
                else {
                    TreeNode parent = map.get( partntId );
                    parent.addChild( node );
                }
            }
        }
    }

    /**
     * 初始化表达式描述(将表达式中的id替换为name）并设置公式编辑控件的表达式描述
     * @param ids 表达式中的指标id
     * @param express 标准公式
     * @return 查询到的指标id
     */
    private Set< Long > initExpressDesc( Set< Long > ids ,String express ) {
        DynamicObjectCollection datas = null;
        // For an empty expression no query runs, and the incoming id set is returned unchanged.
        if( !express.isEmpty( ) ) {
            datas = QueryServiceHelper.query( "cff_member" ,"id,name" ,new QFilter[ ] {
                    new QFilter( "id" ,"in" ,ids )
            } );
            for ( DynamicObject data : datas ) {
                String id = data.getString( "id" );
                String name = data.getString( "name" );
                // 根据id查出相对应的name替换进表达式描述Str中一一对应
                express = express.replace( id ,name );
            }
        }
        // 将表达式id替换成名字设置为表达式描述
        this.getModel( ).setValue( "expressiondesc" ,express );
        // 同步设置表达式描述标签
        this.getModel( ).setValue( "expressiondesc_tag" ,express );
        // 这里去重
        return datas == null ? ids
                : datas.stream( )
                .map( o -> o.getLong( "id" ) )
                .collect( Collectors.toSet( ) );
    }

    /**
     * 1.先解析表达式中的元素
     * 2.校验合法性
     * 3.返回表达式中的指标id及校验结果
     *
     * @param express 标准表达式
     * @return 表达式中的指标id及校验结果
     */
    private Pair< Set< Long > ,Boolean > checkLegitimacyOfExpress(
            String express ,BeforeDoOperationEventArgs opEvent ) {
        // Collects every numeric bracketed id found in the expression. The Boolean half of the
        // result says whether the expression is acceptable.
        Set< Long > metricIds = new HashSet<>( 16 );
        // 标准表达式结果校验
        boolean checkResult = Boolean.TRUE;
        // A trailing "+" or "-" is rejected only on confirm (opEvent present), so "[101]+" is
        // accepted while the user is still typing.
        if( opEvent != null  && ( express.endsWith( "+" ) || express.endsWith( "-" ) ) ) {
            // 确认时表达式不能以运算符结尾
            return new MutablePair<>( null ,Boolean.FALSE );
        }
        // 不允许连续的运算符
        if( express.contains( "+-" ) || express.contains( "-+" )  || express.contains( "++" )
                || express.contains( "--" ) ) {
            return new MutablePair<>( null ,Boolean.FALSE );
        }
        // True when any numeric operator touches a bracket, such as "]+[" in "[101]+[102]". Only
        // then is the formula engine used.
        boolean symbol = OperationSymbolEnum.listNumericOperationSymbol( ).stream( )
                .anyMatch(
                        i -> express.contains( "]" + i + "[" )
                                || express.contains( "]" + i )
                                || express.contains( i + "[" )
                );
        // 没有与[]相邻的运算符时按单个元素处理
        if( !symbol ) {
            // 含有[]时须成对出现、内容非空，且两个[]元素之间须有运算符
            if( !OperationSymbolEnum.isPairedSquareBracket( express ) ) {
                return new MutablePair<>( null ,Boolean.FALSE );
            }
            // 单独的一个参数元素
            String[ ] split = express.split( "[\\[\\]]" );
            for ( String str : split ) {
                // 跳过空串
                if( EmptyUtil.isEmpty( str ) ) {
                    continue;
                }
                if( NumberUtils.isNumber( str ) ) {
                    metricIds.add( Long.valueOf( str ) );
                }
            }
            return new MutablePair<>( metricIds ,true );
        }
        try {
            // 标准表达式用：kd.bos.formula.FormulaEngine，元素进行截取
            String[ ] values = FormulaEngine.extractVariables( express );
            if( EmptyUtil.isNoEmpty( values ) ) {
                for ( String expressUnit : values ) {
                    // Strips brackets so "[101]" becomes "101" before the numeric check.
                    expressUnit = expressUnit.replaceAll( "\\[" ,"" ).replaceAll( "]" ,"" );
                    if( NumberUtils.isNumber( expressUnit ) ) {
                        metricIds.add( Long.valueOf( expressUnit ) );
                    }
                }
            }
        }
        catch ( Exception e ) {
            checkResult = Boolean.FALSE;
            logger.error( String.format( "FormulaEngine.extractVariables error, express:%s" ,express ) ,e );
        }
        return new MutablePair<>( metricIds ,checkResult );
    }

    /**
     * 校验表达式正确性
     * 正确：拼接表达式描述Str展示
     * 不正确：报错
     * @param express 表达式
     */
    private void validatorExpress( Object express ,BeforeDoOperationEventArgs opEvent ) {
        // A null expression stays null rather than becoming an empty string.
        String expressStr = Optional.ofNullable( express ) .map( Objects::toString ).orElseGet( ( ) -> null );
        // 判别条件:集合、标准公式;标准公式里面的元素检查（根据运算符可以截取出来）
        Pair< Set< Long > ,Boolean > result = this.checkLegitimacyOfExpress( expressStr ,opEvent );
        // 回写表达式
        this.getModel( ).setValue( "expression" ,expressStr );
        if( !result.getRight( ) ) {
            // Both format placeholders are filled with "[]", naming the bracket pair in the
            // message.
            String errMsg = String.format( ResManager.loadKDString( "请检查表达式的正确性。可能出现的情况包括：连续的算术符号、“%1$s”不成对出现、“%2$s”中包含的内容为空。" ,"MetricFormulaEdit_02" ,"tmc-cff-formplugin" ,new Object[ 0 ] ) ,"[]" ,"[]" );
            this.showErrorMsg( opEvent ,errMsg );
            return;
        }
        // 初始化表达式名字
        Set< Long > lookupIds = this.initExpressDesc( result.getLeft( ) ,expressStr );
        // A size mismatch means some ids have no cff_member row. For example, extracted {101,102}
        // and found {101} gives "102". removeAll modifies the extracted set in place.
        if( lookupIds.size( ) != result.getLeft( ).size( ) ) {
            Set< Long > loseIds = result.getLeft( );
            loseIds.removeAll( lookupIds );
            String loseIdStr = loseIds.stream( )
                    .map( o -> Optional.ofNullable( o ).map( Objects::toString ).orElse( "" ) )
                    .collect( Collectors.joining( ", " ) );
            String errMsg = String.format( ResManager.loadKDString( "ID：%s对应的度量指标项不存在，请删除。" ,"MetricFormulaEdit_03" ,"tmc-cff-formplugin" ,new Object[ 0 ] ) ,loseIdStr );
            // Cancels the confirm operation when an event is present; showErrorMsg cancels it
            // again in the same case.
            Optional.ofNullable( opEvent ).ifPresent( event -> event.setCancel( true ) );
            this.showErrorMsg( opEvent ,errMsg );
        }
    }

    private void showErrorMsg( BeforeDoOperationEventArgs opEvent ,String errMsg ) {
        // While editing, the error replaces the description so it shows in place. On confirm, a
        // notification is shown and the operation is cancelled.
        if( opEvent == null ) {
            this.getModel( ).setValue( "expressiondesc" ,errMsg );
            this.getModel( ).setValue( "expressiondesc_tag" ,errMsg );
        } else {
            this.getView( ).showErrorNotification( errMsg );
            opEvent.setCancel( true );
        }
    }

}
