/*
 * Holds the outcome of a server call: a success flag, HTTP duration, status code and text, a
 * string map of result entries and a list of result entities. The add methods create their
 * collection on first use, so the getters return null until something has been set or added. The
 * entity list is transient, so it is dropped when the object is serialized, while the map and the
 * other fields are kept.
 */
package io.quavomex.communication.facade.result;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A result which also exhibits a map with contents (like render model json)
 *
 */
public class MapResult<E> implements IMapResult<E> {

    private static final long serialVersionUID = 1L;
    
	/**
	 * The result of the executed method: <br>true, if the requested action was
	 * successful., false otherwise.
	 */
	private boolean result;
	
    private long httpRequestDuration;
    
    private String httpResponseCode;
    
    private String httpResponseText;
    
    /**
     * Used to render a map of results in requests.
     */
    private Map<String,String> resultMap;
    
    /**
     * The generic result entity list
     */
	private transient List<E> results;
	
	@Override
	public boolean isResult() {
		return result;
	}

	@Override
	public void setResult(boolean result) {
		this.result = result;
	}

    @Override
	public Map<String, String> getResultMap() {
		return resultMap;
	}

	@Override
	public void setResultMap(Map<String, String> resultMap) {
		this.resultMap = resultMap;
	}

    /**
     * Creates a HashMap on the first call, so entries can be added without an earlier
     * setResultMap; a map given to setResultMap is written to directly.
     */
    @Override
	public void addResultEntry(String key, String value) {
		if(this.resultMap == null) {
			this.resultMap = new HashMap<String, String>();
		}
		this.resultMap.put(key, value);
	}
	
    @Override
	public String getResultEntry(String key) {
		// Returns null for a missing key, for a key mapped to null, and whenever no map exists
		// yet.
		if(this.resultMap != null && this.resultMap.containsKey(key)) {
			return this.resultMap.get(key);
		} 
		return null;
	}

    @Override
	public List<E> getResults() {
		return results;
	}

    @Override
	public void setResults(List<E> results) {
		this.results = results;
	}

	@Override
	public long getHttpRequestDuration() {
		return httpRequestDuration;
	}

	@Override
	public void setHttpRequestDuration(long httpRequestDuration) {
		this.httpRequestDuration = httpRequestDuration;
	}

	@Override
	public String getHttpResponseCode() {
		return httpResponseCode;
	}

	@Override
	public void setHttpResponseCode(String httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}

	@Override
	public String getHttpResponseText() {
		return httpResponseText;
	}

	@Override
	public void setHttpResponseText(String httpResponseText) {
		this.httpResponseText = httpResponseText;
	}

    @Override
    public void addResults(E instance) {
        // Creates an ArrayList on the first add, so setResults need not be called first.
        if (results == null) {
            results = Lists.newArrayList();
        }
        results.add(instance);
    }
}
