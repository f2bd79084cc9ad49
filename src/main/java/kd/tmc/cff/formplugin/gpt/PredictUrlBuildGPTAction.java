/*
 * Prepares the URL that opens the "cff_gpt_predictresultshow" form for a model analysis. It first
 * stores the model's suggestion under "gptSuggest" in the page cache of the analysis page, and
 * saves it so it is kept before the URL is used. The analysis page id, the calling page id and the
 * trace id are passed as custom parameters. The built URL is written back into the input map under
 * "url".
 */
package kd.tmc.cff.formplugin.gpt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.SessionManager;
import kd.bos.url.UrlService;

/**
 * 提问采纳: 用于处理模型分析的url
 */
public class PredictUrlBuildGPTAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        String pageId = map.get("PAGE_ID");
        //分析pageId
        String analysePageId = map.get("analysePageId");
        String gptSuggest = map.get("gptSuggest");
        String traceId = map.get("traceId");
        // The cache is keyed by analysePageId, which is also passed in the custom parameters, so
        // the opened form can locate the same cache and read gptSuggest.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(analysePageId);
        pageCache.put("gptSuggest",gptSuggest);
        pageCache.saveChanges();
        Map<String,String> customParams = new HashMap<>(2);
        // The designer's PAGE_ID travels under the key "designerpageid".
        customParams.put("designerpageid",pageId);
        customParams.put("analysePageId",analysePageId);
        customParams.put("traceId",traceId);
        String domainContextUrl = buildUrl("cff_gpt_predictresultshow", customParams);
        map.put("url", domainContextUrl);
        return map;
    }

    /**
     * Builds a URL of the domain context root followed by "?" and the form id, the custom
     * parameters and a fixed iframe size (padding 0, width 1000, height 570) as JSON. The whole
     * query after "?" is URL-encoded as one piece, so '=' and '&' are encoded too. For example,
     * "formId=x&..." becomes "formId%3Dx%26...".
     */
    public static String buildUrl(String formId, Map<String,String> customParams) {
        Map<String, Object> mapSize = new HashMap<>(4);
        mapSize.put("padding", 0);
        mapSize.put("width", 1000);
        mapSize.put("height", 570);
        try {
            String domainContextUrl = UrlService.getDomainContextUrl();
            if (!domainContextUrl.endsWith("/")) {
                domainContextUrl = domainContextUrl + "/";
            }
            return domainContextUrl + "?" + URLEncoder.encode("formId=" + formId + "" + "&customParams=" + SerializationUtils.toJsonString(customParams) + "&gaiIframeSize="
                    + SerializationUtils.toJsonString(mapSize), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this only turns the checked exception into an
            // unchecked one.
            throw new RuntimeException(e);
        }

    }
}
