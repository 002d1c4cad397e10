package io.quavomex.communication.facade.result;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 *Base object for server results, which should contain a map with result data.
 *
 */
public interface IMapResult<E> extends IBooleanResult, Serializable {
	
	/**
     * Used to render a map of results in requests.
     */
    public void setResultMap(Map<String,String> resultMap);
    
    /**
     * The map result to be rendered.
     */
    public Map<String,String> getResultMap();
    
    /**
     * Method to add one key=value pair to the internal key-value map
     */
    public void addResultEntry(String key, String value);
    
    /**
     * Method to get a value from the internal key-value map
     */
    public String getResultEntry(String key);

    /**
     * List of result entities; it may be null until the first entry is added or a list is set.
     */
    public List<E> getResults();
    
    /**
     * Replaces the whole list; callers that add afterwards append to the list passed in.
     */
    public void setResults(List<E> results);
    
    /**
     * Appends one entity, creating the list on first use so callers need not initialise it.
     */
    public void addResults(E instance);

    /**
     * @return the httpRequestDuration
     */
    public long getHttpRequestDuration();

    /**
     * @param httpRequestDuration the httpRequestDuration to set
     */
    public void setHttpRequestDuration(long httpRequestDuration);

    /**
     * @return the httpResponseCode
     */
    public String getHttpResponseCode();

    /**
     * @param httpResponseCode the httpResponseCode to set
     */
    public void setHttpResponseCode(String httpResponseCode);

    /**
     * @return the httpResponseText
     */
    public String getHttpResponseText();

    /**
     * @param httpResponseText the httpResponseText to set
     */
    public void setHttpResponseText(String httpResponseText);
}
