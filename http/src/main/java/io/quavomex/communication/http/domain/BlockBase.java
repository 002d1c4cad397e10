/*
 * Fetches a list from a REST endpoint for subclasses. processData puts the client's default REST
 * base in front of the endpoint, sends a GET and parses the response body with the default Gson
 * setup.
 */
package io.quavomex.communication.http.domain;

import com.google.gson.Gson;

import io.quavomex.adapter.facade.gson.GsonCockpit;
import io.quavomex.communication.facade.CockpitHttpResponse;
import io.quavomex.communication.facade.data.CockpitRestResponse;
import io.quavomex.communication.http.CockpitHttpClient;

import java.lang.reflect.Type;
import java.util.List;

public abstract class BlockBase {

    protected static final String BASE_PREFIX = CockpitHttpClient.COCKPITDEFAULTRESTBASE;
    
    protected static <E> CockpitRestResponse<List<E>> processData(CockpitHttpClient client, String endpoint,
            Type type) {
        Gson gson = GsonCockpit.createDefault();
        CockpitHttpResponse<String> clientResponse = client.get(BASE_PREFIX + endpoint);
        // The Type passed in must describe the whole wrapper, such as
        // CockpitRestResponse<List<E>>. E is not checked, so a wrong Type only shows up later when
        // elements are used.
        CockpitRestResponse<List<E>> models = gson.fromJson(clientResponse.getResult(), type);
        return models;
    }
}
