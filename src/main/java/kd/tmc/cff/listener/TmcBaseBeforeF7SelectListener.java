/*
 * Before-F7 listener that sets the list filter of a basedata F7 picker and leaves org fields
 * alone. getQFilter asks the overridable getCustomQFilter for a QFilterResult, starting from a
 * placeholder filter when none is given. It then adds enable = 1 and isleaf = 1 according to the
 * result's flags or the overridable filterDisable and filterNotLeaf defaults. The placeholder's
 * and methods return a new filter instead of combining, so the first real condition replaces it;
 * if nothing was added, null is returned. QFilterResultBuilder builds results with defaults that
 * differ from the constructors.
 */
package kd.tmc.cff.listener;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @description 基础单页面过滤前基础资料F7事件
 */
public class TmcBaseBeforeF7SelectListener implements BeforeF7SelectListener {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Object source = beforeF7SelectEvent.getSource();
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		// Org fields return before the BasedataEdit check, so they never receive this filter.
		if (OrgEdit.class.isInstance(source)) {
			return;
		}
		if (BasedataEdit.class.isInstance(source)) {
			QFilter qFilter = getQFilter(beforeF7SelectEvent);
			// getCustomQFilter in a subclass may cancel the event; then the picker's filter is
			// left untouched.
			if (beforeF7SelectEvent.isCancel()) {
				return;
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	/**
	 * Default true, so enable = 1 is added unless a subclass returns false here and the result's
	 * flag is also false.
	 */
	protected boolean filterDisable(){
		return true;
	}
	protected boolean filterNotLeaf() { return false;}

	protected QFilter getQFilter(BeforeF7SelectEvent beforeF7SelectEvent){
		QFilterResult qFilterResult = this.getCustomQFilter(beforeF7SelectEvent);
		if(qFilterResult == null){
			qFilterResult = QFilterResult.EMPTY_Q_FILTER_RESULT;
		}
		QFilter qFilter = qFilterResult.getQFilter();
		if(qFilter == null){
			qFilter = NullQFilter.NULL_Q_FILTER;
		}
		// Either source being true is enough; a result cannot switch off a subclass default of
		// true. Example: with the base defaults and a null custom filter, the placeholder and'ed
		// with enable = 1 becomes just enable = 1.
		if(qFilterResult.isFilterDisable()){
			qFilter = qFilter.and("enable", "=", "1");
		} else if(this.filterDisable()){
			qFilter = qFilter.and("enable", "=", "1");
		}
		if(qFilterResult.isFilterNotLeaf()){
			qFilter = qFilter.and("isleaf", "=", "1");
		} else if(this.filterNotLeaf()){
			qFilter = qFilter.and("isleaf", "=", "1");
		}
		// Identity check: only the untouched placeholder means no condition was added, and then
		// null is returned instead of the placeholder.
		if(qFilter == NullQFilter.NULL_Q_FILTER) {
			return null;
		}
		return qFilter;
	}

	protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent){
		return new QFilterResult(NullQFilter.NULL_Q_FILTER);
	}

	/**
	 * Placeholder meaning "no condition yet"; both and overrides drop the placeholder and return a
	 * filter built only from the argument.
	 */
	static class NullQFilter extends QFilter {
		private static final NullQFilter NULL_Q_FILTER = new NullQFilter();

		public NullQFilter(String property, String cp, Object value) {
			super(property, cp, value);
		}

		public NullQFilter(String property, String cp, Object value, boolean expressValue) {
			super(property, cp, value, expressValue);
		}

		public NullQFilter() {
			super("NullQFilter", "in", "");
		}

		@Override
		public QFilter and(String property, String cp, Object value) {
			return new QFilter(property, cp, value);
		}

		@Override
		public QFilter and(QFilter qFilter) {
			return qFilter.copy();
		}
	}


	public static class QFilterResult {
		private QFilter qFilter;
		private boolean filterDisable;
		private boolean filterNotLeaf;

		/**
		 * Shared instance with no filter and both flags false, used by getQFilter when
		 * getCustomQFilter returns null.
		 */
		public static final QFilterResult EMPTY_Q_FILTER_RESULT = new QFilterResult(null, false, false);

		public QFilterResult(QFilter qFilter){
			this(qFilter, false, false);
		}

		public QFilterResult(QFilter qFilter, boolean filterDisable){
			this(qFilter, filterDisable, false);
		}

		public QFilterResult(QFilter qFilter, boolean filterDisable, boolean filterNotLeaf){
			this.qFilter = qFilter;
			this.filterDisable = filterDisable;
			this.filterNotLeaf = filterNotLeaf;
		}

		public QFilter getQFilter() {
			return qFilter;
		}

		public void setQFilter(QFilter qFilter) {
			this.qFilter = qFilter;
		}

		public boolean isFilterDisable() {
			return filterDisable;
		}

		public void setFilterDisable(boolean filterDisable) {
			this.filterDisable = filterDisable;
		}

		public boolean isFilterNotLeaf() {
			return filterNotLeaf;
		}

		public void setFilterNotLeaf(boolean filterNotLeaf) {
			this.filterNotLeaf = filterNotLeaf;
		}
	}

	public static class QFilterResultBuilder {

		/**
		 * Builder defaults are the placeholder filter and filterDisable true, whereas
		 * QFilterResult's one- and two-argument constructors leave filterNotLeaf false and the
		 * one-argument one also sets filterDisable false.
		 */
		private QFilter qFilter = NullQFilter.NULL_Q_FILTER;
		private boolean filterDisable = true;// 默认过滤禁用
		private boolean filterNotLeaf = false;

		public QFilterResultBuilder qFilter(QFilter qFilter){
			this.qFilter = qFilter;
			return this;
		}

		public QFilterResultBuilder filterDisable(boolean filterDisable){
			this.filterDisable = filterDisable;
			return this;
		}

		public QFilterResultBuilder filterNotLeaf(boolean filterNotLeaf){
			this.filterNotLeaf = filterNotLeaf;
			return this;
		}

		public QFilter getQFilter() {
			return qFilter;
		}

		public boolean isFilterDisable() {
			return filterDisable;
		}

		public boolean isFilterNotLeaf() {
			return filterNotLeaf;
		}

		public QFilterResult build(){
			return new QFilterResult(this.getQFilter(), this.isFilterDisable(), this.isFilterNotLeaf());
		}

	}

	public static QFilterResultBuilder qFilterResultBuilder(){
		return new QFilterResultBuilder();
	}

}
