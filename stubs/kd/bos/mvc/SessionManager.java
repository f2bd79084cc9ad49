/*
 * Stand-in for the host platform's session: finds an open page and its cache by page id. The
 * cache of a page that is not open is empty, as the host's is once the page is gone.
 */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        for (FormView view : FormView.getOpenViews()) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    public IPageCache getPageCache(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? new PageCache() : view.getPageCache();
    }

    /** Ties a page to the main page of its window; the stand-in has one window, so nothing changes. */
    public void putMainPageId(String pageId, String mainPageId) {
    }
}
