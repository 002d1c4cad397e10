/*
 * Sends REST requests to a server whose paths sit under "/cockpit/service/rest", using one Commons
 * HttpClient per instance. The constructors and initClient set up protocol, host, proxy,
 * credentials and a pre-encoded Basic header. The get, search, post, put and delete helpers build
 * endpoint strings and pass them to execute, which sends the request and wraps the status and body
 * in a CockpitHttpResponse; typed helpers then parse that body with GsonCockpit. When both
 * preconfig fields are set, recordCall also writes recorded calls as numbered step files and
 * collects them in a CockpitRemoteDeployment, using a step counter shared by all calls on the
 * instance.
 */
package io.quavomex.communication.http;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.quavomex.adapter.facade.domain.module_1_1.content.content_baseobject.ICONTENTBaseObject;
import io.quavomex.adapter.facade.domain.module_1_1.dataexchange.dtx_link.IDTXLink;
import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.IPROCESSProcessDescription;
import io.quavomex.adapter.facade.domain.module_1_1.process.process_processdescription.PROCESSProcessDescriptionImpl;
import io.quavomex.adapter.facade.domain.module_1_1.procex.procex_executionstore.IPROCEXExecutionStore;
import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.BASEObjectImpl;
import io.quavomex.adapter.facade.domain.module_1_1.system.base.base_object.IBASEObject;
import io.quavomex.adapter.facade.domain.module_1_1.system.system_objectclass.ISYSTEMObjectClass;
import io.quavomex.adapter.facade.gson.GsonCockpit;
import io.quavomex.adapter.facade.model.CockpitRestDefault;
import io.quavomex.adapter.facade.model.CockpitSearch;
import io.quavomex.adapter.facade.model.ObjectRef;
import io.quavomex.adapter.facade.model.ObjectRefAction;
import io.quavomex.adapter.facade.model.apps.organizationapp.BusinessUnitAssignment;
import io.quavomex.adapter.facade.model.forms.CockpitForm;
import io.quavomex.adapter.facade.model.searchresult.CockpitResult;
import io.quavomex.adapter.facade.model.searchresult.CockpitResultFormat;
import io.quavomex.adapter.facade.remotes.CockpitPackageDeploymentStep;
import io.quavomex.adapter.facade.remotes.CockpitPackageDeploymentStepType;
import io.quavomex.adapter.facade.remotes.CockpitRemoteDeployment;
import io.quavomex.communication.facade.CockpitHttpResponse;
import io.quavomex.communication.facade.data.CockpitRestResponse;
import io.quavomex.communication.facade.result.IMapResult;
import io.quavomex.communication.facade.result.MapResult;

import io.quavomex.logging.ILogEntry;
import io.quavomex.logging.model.Status;
import io.quavomex.utils.ClassUtils;
import io.quavomex.utils.FileUtils;
import io.quavomex.utils.StringUtils;
import io.quavomex.utils.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns one HttpClient plus the recording state (step counter and deployment
 * definition), so every call made through the same instance shares that connection setup and
 * numbering.
 */
public class CockpitHttpClient {

	/**
	 * Counter for recorded steps; recordCall increments it before writing, so the first written
	 * file gets number 0001.
	 */
	private int	stepNumber							= 0;
	/**
	 * Created lazily by addDeploymentDefinitionStep; its steps map is keyed by step number.
	 */
	private CockpitRemoteDeployment deploymentDefinition;

	private static Logger						LOGGER								= LoggerFactory.getLogger(CockpitHttpClient.class);

	public static final String					COCKPITDEFAULTCONTEXT				= "/cockpit";
	public static final String					COCKPITDEFAULTREST					= "/service/rest/";
	/**
	 * The trailing slash of the REST suffix is cut, so the value is "/cockpit" + "/service/rest" =
	 * "/cockpit/service/rest"; callers add "/" + endpoint themselves.
	 */
	public static final String					COCKPITDEFAULTRESTBASE				= COCKPITDEFAULTCONTEXT + COCKPITDEFAULTREST
																							.substring(0, COCKPITDEFAULTREST.length() - 1);
	/**
	 * Has no context prefix; domain helpers put a contextPath argument in front, e.g. "/cockpit" +
	 * "/service/rest/domainapp/" + endpoint.
	 */
	public static final String					COCKPITDEFAULTDOMAINREST			= COCKPITDEFAULTREST + "domainapp/";
	private String								preconfigTargetDir;
	private String								preconfigName;

	/**
	 * Passed to ClassUtils.getEndpointAddress to resolve an endpoint from a class name; the
	 * contextPath parameters of the helpers are URL prefixes and are a separate thing.
	 */
	private String								contextPath;

	/**
	 * Base64 of "user[#scope]:password"; while non-null, execute adds it as a Basic Authorization
	 * header to every request, alongside the credentials held in the client state.
	 */
	private String								authEncoded;

	/**
	 * Replaced by every initClient call, which drops any earlier client state, credentials
	 * included.
	 */
	private HttpClient							client							= null;

	/**
	 * No username is given, so no credentials are set and authEncoded stays null; requests go out
	 * without an Authorization header.
	 */
	public CockpitHttpClient(String host, int port, String protocol) {
		initClient(host, port, protocol, null, null, null, null);
	}

	/**
	 * The contextPath field is set here, before initClient runs; later endpoint lookups read the
	 * field.
	 */
	public CockpitHttpClient(String host, int port, String protocol, String contextPath) {
		this.contextPath = contextPath;
		initClient(host, port, protocol, null, null, null, contextPath);
	}

	public CockpitHttpClient(String host, int port, String protocol, String username, String password) {
		initClient(host, port, protocol, username, password, null, null);
	}

	/**
	 * Runs without a proxy. The scope becomes a "#scope" suffix on the username.
	 */
	public CockpitHttpClient(String host, int port, String protocol, String username, String password, String scope, String contextPath) {
		this.contextPath = contextPath;
		initClient(host, port, protocol, username, password, scope, contextPath);
	}

	/**
	 * The proxy settings are used only when proxyHost is non-blank. Proxy credentials are built
	 * only when proxyUsername is also non-blank.
	 */
	public CockpitHttpClient(String host, int port, String protocol, String username, String password, String scope, String contextPath, String proxyHost, int proxyPort,
			String proxyUsername, String proxyPass, String proxyDomain) {
		this.contextPath = contextPath;
		initClient(host, port, protocol, username, password, scope, contextPath, proxyHost, proxyPort, proxyUsername, proxyPass, proxyDomain);
	}

	/**
	 * Passes no proxy (null host, port 0), so the proxy branch of the full initClient is skipped.
	 */
	public void initClient(String host, int port, String protocol, String username, String password, String scope, String contextPath) {
		initClient(host, port, protocol, username, password, scope, null, null, 0, null, null, null);
	}

	/**
	 * Sets the auth type to "basic" and the domain to null, so the user gets
	 * UsernamePasswordCredentials, not NTCredentials.
	 */
	public void initClient(String host, int port, String protocol, String username, String password, String scope, String contextPath, String proxyHost, int proxyPort,
			String proxyUsername, String proxyPass, String proxyDomain) {
		initClient(host, port, protocol, "basic", username, password, scope, null, contextPath, proxyHost, proxyPort, proxyUsername, proxyPass, proxyDomain);
	}

	/**
	 * Steps run in this order: normalise the protocol, build the host configuration, create a new
	 * client, add proxy and server credentials, then attach the host configuration.
	 */
	public void initClient(String host, int port, String protocol, String authType, String username, String password, String scope, String domain, String contextPath,
			String proxyHost, int proxyPort, String proxyUsername, String proxyPass, String proxyDomain) {

		Protocol clientProtocol = null;

		// Strips a prefixed protocol code: "dtx_protocol_https" is lowercased and loses
		// "dtx_protocol_", leaving "https". A value that lacks the "dtx_" prefix in lowercase is
		// left alone.
		if (StringUtils.startsWith(protocol, "dtx_")) {
			protocol = StringUtils.replace(protocol.toLowerCase(), "dtx_protocol_", "");
		}

		// For https, a Protocol with SSLProtocolSocketFactory and the given port is built. It is
		// registered in the static Protocol registry, which the library keeps JVM-wide.
		if (StringUtils.equalsIgnoreCase(protocol, "https")) {
			clientProtocol = new Protocol(protocol, new SSLProtocolSocketFactory(), port);
			Protocol.registerProtocol(protocol, clientProtocol);
		} else if (protocol != null) {
			// Any other non-null name is looked up in the registered protocols by its lowercase
			// form, e.g. "HTTP" becomes "http".
			clientProtocol = Protocol.getProtocol(protocol.toLowerCase());
		} else {
			// A null protocol falls back to the registered "https" protocol. The host
			// configuration below still uses the given port.
			protocol = "https";
			clientProtocol = Protocol.getProtocol(protocol);
		}

		HostConfiguration hostConfig = new HostConfiguration();
		hostConfig.setHost(host, port, clientProtocol);

		// The connection manager parameters allow at most 20 connections for this one host
		// configuration.
		HttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		int maxHostConnections = 20;

		params.setMaxConnectionsPerHost(hostConfig, maxHostConnections);
		connectionManager.setParams(params);

		// The client is created before the proxy and credential blocks because they write into
		// getClient().getState().
		this.client = new HttpClient(connectionManager);

		/*
		 * Proxy
		 */
		if (StringUtils.isNotBlank(proxyHost)) {

			// Proxy credentials stay null unless a proxy username is given; NTCredentials are used
			// with an empty workstation name and the given proxy domain.
			Credentials proxyCredentials = null;

			if (StringUtils.isNotBlank(proxyUsername)) {
				proxyCredentials = new NTCredentials(proxyUsername, proxyPass, "", proxyDomain);
			}

			// The scope matches only the proxy host and port, with any realm and any auth scheme.
			AuthScope proxyAuthScope = new AuthScope(proxyHost, proxyPort, null, null);

			getClient().getState().setProxyCredentials(proxyAuthScope, proxyCredentials);
			hostConfig.setProxy(proxyHost, proxyPort);

		}

		// Server credentials are set only for a non-blank username; otherwise the client
		// authenticates only as far as the proxy settings allow.
		if (StringUtils.isNotBlank(username)) {

			Credentials creds = null;

			// The scope is appended after "#": username "u" with scope "s" gives "u#s".
			String scopeSuffix = "";
			if (StringUtils.isNotBlank(scope)) {
				scopeSuffix = "#" + scope;
			}

			// Only "ntlm", in any case, selects NT credentials with the given domain. The scope
			// suffix is not added to them, though it still goes into the Basic header below.
			if (StringUtils.equalsIgnoreCase(authType, "ntlm")) {
				creds = new NTCredentials(username, password, "", domain);
				LOGGER.info("Auth using " + authType + " with user " + username + " and domain " + domain);
				getClient().getState().setCredentials(AuthScope.ANY, creds);
			} else {
				// Any other auth type, including "basic", uses the username with its scope suffix;
				// AuthScope.ANY sends these credentials to every host and realm.
				creds = new UsernamePasswordCredentials(username + scopeSuffix, password);
				getClient().getState().setCredentials(AuthScope.ANY, creds);
			}

			// Pre-encoded for the preemptive header: "u#s" with password "p" gives Base64 of
			// "u#s:p".
			String toEncode = username + scopeSuffix + ":" + password;
			try {
				this.authEncoded = DatatypeConverter.printBase64Binary(toEncode.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch does not
				// occur in practice; if it did, authEncoded would keep its earlier value.
				LOGGER.error("Unsupported encoding: ", e);
			}

		}

		getClient().setHostConfiguration(hostConfig);
	}

	/**
	 * Uses no scope, so the retry logins below carry no "#scope" suffixes.
	 */
	public CockpitHttpResponse<String> initWithlicense(String licensekey, String username, String password) {
		return initWithlicense(licensekey, username, password, null);
	}

	public CockpitHttpResponse<String> initWithlicense(String licensekey, String username, String password, String scope) {
		// The probe URL is "/cockpit/service/rest/user/about".
		String meUrl = COCKPITDEFAULTRESTBASE + "/user/about";

		// check default config
		CockpitHttpResponse<String> initResponse = get(meUrl);

		String scopeSuffix = "";
		if (StringUtils.isNotBlank(scope)) {
			scopeSuffix = "#" + scope;
		}
		// Only a 401 starts the retries. Any other failure, and any success, returns the first
		// probe response unchanged.
		if (!initResponse.isSuccess()) {
			// if default did not work try to generate the trial solution
			// config
			if (initResponse.getStatusCode() == 401) {

				// try to access the system based on the given username and
				// license

				if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(licensekey)) {

					// standard approach

					Credentials creds = new UsernamePasswordCredentials( //
							licensekey + scopeSuffix + "/" + username + scopeSuffix, //
							password //
					);
					// The combined login joins key and user with "/" and adds the suffix to each
					// part: key "K", user "u", scope "s" give "K#s/u#s".
					getClient().getState().setCredentials(AuthScope.ANY, creds);

					// The pre-encoded header carries the same combined login, so both ways of
					// authenticating agree.
					String toEncode = licensekey + scopeSuffix + "/" + username + scopeSuffix + ":" + password;
					try {
						this.authEncoded = DatatypeConverter.printBase64Binary(toEncode.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}

					// Probes again with the combined credentials.
					initResponse = get(meUrl);
				}

				// This block runs whenever a username is present, whatever the combined attempt
				// returned, so its probe is the response that comes back.
				if (StringUtils.isNotBlank(username)) {

					// The client-state credentials here use the bare username, while the header
					// built next adds the scope suffix; execute sends that header on every
					// request.
					Credentials creds = new UsernamePasswordCredentials(username, password);
					getClient().getState().setCredentials(AuthScope.ANY, creds);

					String toEncode = username + scopeSuffix + ":" + password;
					try {
						this.authEncoded = DatatypeConverter.printBase64Binary(toEncode.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
					}

					initResponse = get(meUrl);
				}

			}
		}
		return initResponse;
	}

	/**
	 * Delegates to search with an empty MapResult and the default "/cockpit" prefix.
	 */
	public CockpitHttpResponse<String> get(Class<? extends ISYSTEMObjectClass> contextObjectClass) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return search(contextObjectClass, mapResult);
	}

	/**
	 * The caller supplies a Type that must describe CockpitRestResponse<List<E>>. Gson returns
	 * null for a null body, so a response whose body sits outside getResult yields null.
	 */
	public <E extends ISYSTEMObjectClass> CockpitRestResponse<List<E>> getAsList(Class<E> contextObjectClass, Type collectionType) {
		CockpitHttpResponse<String> responseString = get(contextObjectClass);

		CockpitRestResponse<List<E>> response = GsonCockpit.createDefault().fromJson(responseString.getResult(), collectionType);
		return response;
	}

	/**
	 * Builds a searchapp endpoint, e.g. queryName "q1" and format F give
	 * "searchapp/search?query=q1&format=F". postJson then puts "/cockpit/service/rest/" in front.
	 * Values are not URL-encoded.
	 */
	public CockpitRestResponse<CockpitResult<CockpitRestDefault>> search(String queryName, CockpitResultFormat format, CockpitSearch search) {
		StringBuilder endpointBuilder = new StringBuilder();
		endpointBuilder.append("searchapp/search");

		if (StringUtils.isNotBlank(queryName)) {
			endpointBuilder.append("?query=" + queryName);
		}
		// The format follows the "?query=" parameter with "&", or opens the query string itself.
		if (format != null) {
			endpointBuilder.append((StringUtils.isNotBlank(queryName) ? "&" : "?") + "format=" + format.toString());
		}

		Gson gson = GsonCockpit.createDefault();
		// The search criteria are sent as the JSON body.
		String postBody = gson.toJson(search);

		// Because this goes through postJson, a successful search is also recorded when recording
		// is enabled.
		CockpitHttpResponse<String> searchResponse = postJson(endpointBuilder.toString(), postBody);

		return convertSearchResult(searchResponse);
	}

	/**
	 * Looks up one object through the search endpoint:
	 * "searchapp/search?entity=E&objId=ID&format=F".
	 */
	public CockpitRestResponse<CockpitRestDefault> getById(String entity, String objId, CockpitResultFormat format) {

		StringBuilder endpointBuilder = new StringBuilder();
		endpointBuilder.append("searchapp/search");

		if (StringUtils.isNotBlank(entity)) {
			endpointBuilder.append("?entity=" + entity);
		}
		if (StringUtils.isNotBlank(objId)) {
			// objId and format are joined with "&", so they form a valid query string only after a
			// non-blank entity.
			endpointBuilder.append("&objId=" + objId);
		}
		if (format != null) {
			endpointBuilder.append("&format=" + format.toString());
		}

		Gson gson = GsonCockpit.createDefault();
		// An empty CockpitSearch is posted as the body; the object is selected by the URL
		// parameters alone.
		CockpitSearch search = new CockpitSearch();
		String postBody = gson.toJson(search);

		CockpitHttpResponse<String> searchResponse = postJson(endpointBuilder.toString(), postBody);

		// Returned unchanged unless the search gives exactly one row.
		CockpitRestResponse<CockpitRestDefault> response = new CockpitRestResponse<CockpitRestDefault>();

		CockpitRestResponse<CockpitResult<CockpitRestDefault>> convertedresult = convertSearchResult(searchResponse);

		if (convertedresult != null && convertedresult.isSuccess() && convertedresult.getResult() != null) {
			List<CockpitRestDefault> resultData = convertedresult.getResult().getData();
			// Exactly one row is required; zero or several hits give the empty default response.
			if (resultData != null && resultData.size() == 1) {
				response = new CockpitRestResponse<CockpitRestDefault>(resultData.get(0));
			}
		}

		return response;

	}

	/**
	 * Parses only getResult(). Gson returns null for a null string, so callers get null when
	 * execute put the body in the response field instead.
	 */
	public CockpitRestResponse<CockpitResult<CockpitRestDefault>> convertSearchResult(CockpitHttpResponse<String> searchResponse) {

		Type collectionType = new TypeToken<CockpitRestResponse<CockpitResult<CockpitRestDefault>>>() {
		}.getType();
		CockpitRestResponse<CockpitResult<CockpitRestDefault>> response = GsonCockpit.createDefault().fromJson(searchResponse.getResult(), collectionType);

		return response;

	}

	/**
	 * Every search overload ends in the seven-argument version, with "/cockpit" as the prefix and
	 * an empty query, type, expand and page size unless given.
	 */
	public CockpitHttpResponse<String> search(Class<? extends ISYSTEMObjectClass> contextObjectClass) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return search(COCKPITDEFAULTCONTEXT, contextObjectClass, mapResult);
	}

	public CockpitHttpResponse<String> search(Class<? extends ISYSTEMObjectClass> contextObjectClass, String queryType, String queryString) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return search(COCKPITDEFAULTCONTEXT, contextObjectClass, queryType, queryString, mapResult);
	}

	public CockpitHttpResponse<String> search(Class<? extends ISYSTEMObjectClass> contextObjectClass, String queryString) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return search(COCKPITDEFAULTCONTEXT, contextObjectClass, queryString, mapResult);
	}

	public CockpitHttpResponse<String> search(Class<? extends ISYSTEMObjectClass> contextObjectClass, IMapResult<Object> mapResult) {
		return search(COCKPITDEFAULTCONTEXT, contextObjectClass, mapResult);
	}

	/**
	 * An empty query string is passed on, and the seven-argument search ignores blank values.
	 */
	public CockpitHttpResponse<String> search(String contextPath, Class<? extends ISYSTEMObjectClass> contextObjectClass, IMapResult<Object> mapResult) {
		return search(contextPath, contextObjectClass, "", mapResult);
	}

	public CockpitHttpResponse<String> search(String contextPath, Class<? extends ISYSTEMObjectClass> contextObjectClass, String queryString, IMapResult<Object> mapResult) {
		return search(contextPath, contextObjectClass, null, queryString, mapResult);
	}

	public CockpitHttpResponse<String> search(String contextPath, Class<? extends ISYSTEMObjectClass> contextObjectClass, String queryType, String queryString,
			IMapResult<Object> mapResult) {
		return search(contextPath, contextObjectClass, queryType, queryString, null, 0, mapResult);
	}

	/**
	 * Resolves the domain endpoint from the class name and then appends the parameters in a fixed
	 * order: q, t, expand, pageSize. Query "x" and page size 50 give
	 * ".../<endpoint>?q=x&pageSize=50"; values are not encoded.
	 */
	public CockpitHttpResponse<String> search(String contextPath, Class<? extends ISYSTEMObjectClass> contextObjectClass, String queryType, String queryString, String expand,
			int pageSize, IMapResult<Object> mapResult) {
		String endpoint = ClassUtils.getEndpointAddress(getContextPath(), contextObjectClass.getName());
		// A blank lookup result gets no prefix, so the request path is made of the query
		// parameters alone.
		if (StringUtils.isNotBlank(endpoint)) {
			endpoint = contextPath + COCKPITDEFAULTDOMAINREST + endpoint;
		}

		// Records whether "?" has been written; each later parameter then uses "&".
		boolean paramAdded = false;

		if (StringUtils.isNotBlank(queryString)) {
			endpoint = endpoint + "?q=" + queryString;
			paramAdded = true;
		}

		if (StringUtils.isNotBlank(queryType)) {
			if (paramAdded) {
				endpoint = endpoint + "&";
			} else {
				endpoint = endpoint + "?";
				paramAdded = true;
			}
			endpoint = endpoint + "t=" + queryType;
		}

		if (StringUtils.isNotBlank(expand)) {
			if (paramAdded) {
				endpoint = endpoint + "&";
			} else {
				endpoint = endpoint + "?";
				paramAdded = true;
			}
			endpoint = endpoint + "expand=" + expand;
		}

		// A page size of zero or less leaves the parameter out, which is how the overloads turn it
		// off.
		if (pageSize > 0) {
			if (paramAdded) {
				endpoint = endpoint + "&";
			} else {
				endpoint = endpoint + "?";
				paramAdded = true;
			}
			endpoint = endpoint + "pageSize=" + pageSize;
		}

		return get(endpoint, mapResult);
	}

	/**
	 * Evaluates an expression through a GET; dots in expr become dashes in the path, so "a.b"
	 * gives ".../expressionsapp/eval/a-b". params goes in unencoded as one query value.
	 */
	public CockpitHttpResponse<String> eval(String expr, String params) {

		IMapResult<Object> mapResult = new MapResult<Object>();

		StringBuilder endpoint = new StringBuilder();
		endpoint.append(CockpitHttpClient.COCKPITDEFAULTRESTBASE + "/expressionsapp/eval");
		if (StringUtils.isNotBlank(expr)) {
			endpoint.append("/" + StringUtils.replace(expr, ".", "-"));
		}
		if (StringUtils.isNotBlank(params)) {
			endpoint.append("?params=" + params);
		}
		return get(endpoint.toString(), mapResult);
	}

	/**
	 * Uses this class as the anchor for the classpath fallback.
	 */
	public CockpitHttpResponse<String> uploadFile(String absoluteFileLocation, String endpoint) {
		return uploadFile(absoluteFileLocation, endpoint, getClass());
	}

	/**
	 * Sends one multipart part named "file" to "/cockpit/service/rest/" + endpoint. The file is
	 * looked up first on disk, then as a classpath resource relative to refClazz.
	 */
	public CockpitHttpResponse<String> uploadFile(String absoluteFileLocation, String endpoint, Class<?> refClazz) {

		PostMethod postMethod = new PostMethod(CockpitHttpClient.COCKPITDEFAULTRESTBASE + "/" + endpoint);

		Part[] parts = new Part[1];

		try {
			File imageFile = new File(absoluteFileLocation);

			if (!imageFile.exists()) {

				// getResource returns null for a missing resource. The exception from calling
				// toURI on it is caught and logged, and the check below then ends the call.
				URL resource = refClazz.getResource(absoluteFileLocation);

				try {
					imageFile = new File(resource.toURI());
				} catch (Exception e) {
					LOGGER.error("File not found", e);
				}
			}

			if (!imageFile.exists()) {
				// A file found in neither place returns a default-constructed response, and no
				// request is sent.
				CockpitHttpResponse<String> fileNotFoundResponse = new CockpitHttpResponse<String>();
				return fileNotFoundResponse;
			}

			// The MIME type is derived from the location string passed in, not from the file that
			// was resolved.
			ContentType contentType = FileUtils.getContentType(absoluteFileLocation);
			String mimeType = contentType.getMimeType();

			parts[0] = new FilePart("file", imageFile, mimeType, null);

			if (imageFile != null) {
				// The step is keyed by the endpoint without the REST prefix, so its query string
				// is dropped from the recorded file name.
				CockpitPackageDeploymentStep request = new CockpitPackageDeploymentStep(endpoint);

				// The upload is recorded before it is sent, so a failed upload still produces a
				// contentUpload step with the file content in Base64.
				recordCall(null, imageFile, request);

			}
		}

		catch (FileNotFoundException e) {
			// FilePart throws this when the file cannot be opened for reading; the call then ends
			// without sending.
			LOGGER.error("File not readable: " + absoluteFileLocation, e);
			return new CockpitHttpResponse<String>();
		}

		// The entity takes the method's own parameters.
		MultipartRequestEntity entity = new MultipartRequestEntity(parts, postMethod.getParams());
		postMethod.setRequestEntity(entity);

		IMapResult<Object> mapResult = new MapResult<Object>();

		// the endpoint already contains the context path; this value is only
		// used for logging
		CockpitHttpResponse<String> httpResponse = execute(postMethod, COCKPITDEFAULTCONTEXT, null, mapResult);

		// execute stores a success body as the response or the result depending on Content-Length;
		// callers of uploadFile have to check both.
		return httpResponse;

	}

	public ObjectRef uploadAttachment(String absoluteFileLocation, String contextKey) {
		// The file location doubles as the context identifier.
		return uploadAttachment(absoluteFileLocation, contextKey, absoluteFileLocation);
	}

	public ObjectRef uploadAttachment(String absoluteFileLocation, String contextKey, String contextIdentifier) {
		return uploadAttachment(absoluteFileLocation, contextKey, contextIdentifier, getClass());
	}

	/**
	 * Uploads to a fixed content-image endpoint with URL-encoded contextKey and contextId. On
	 * success it returns a reference that points to the upload by context, not by id.
	 */
	public ObjectRef uploadAttachment(String absoluteFileLocation, String contextKey, String contextIdentifier, Class<?> refClazz) {
		ObjectRef result = null;

		try {
			String documentEntity = "module_1_1-content-content_image";
			String endpoint = "contentapp/" + documentEntity //
					+ "/c365tmp-XXX/primaryContent/upload" //
					+ "?contextKey=" + URLEncoder.encode(contextKey, "UTF-8") //
					+ "&contextId=" + URLEncoder.encode(contextIdentifier, "UTF-8");

			CockpitHttpResponse<String> uploadResponse = uploadFile(absoluteFileLocation, endpoint, refClazz);

			if (uploadResponse.isSuccess()) {
				Type collectionType = new TypeToken<CockpitRestResponse<ObjectRef>>() {
				}.getType();
				// execute() keeps a body of known length in the response and any other body in the result.
				String body = StringUtils.isBlank(uploadResponse.getResult()) ? uploadResponse.getResponse() : uploadResponse.getResult();
				CockpitRestResponse<ObjectRef> refResponse = GsonCockpit.createDefault().fromJson(body, collectionType);
				// A non-null parsed reference only signals success. It is replaced below by a
				// fresh ObjectRef telling the receiver to resolve the upload by context key and
				// identifier.
				result = refResponse.getResult();
				if (result != null) {
					result = new ObjectRef();
					result.setPerform(ObjectRefAction.SETBYCONTEXT);
					result.setContextKey(contextKey);
					result.setContextIdentifier(contextIdentifier);
				}
			}
		} catch (IOException e) {
			// Only the UnsupportedEncodingException from URLEncoder lands here; the method then
			// returns null.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same upload as uploadAttachment, but returns the ObjectRef parsed from the server reply
	 * unchanged.
	 */
	public ObjectRef uploadAttachmentForId(String absoluteFileLocation, String contextKey, String contextIdentifier, Class<?> refClazz) {
		ObjectRef result = null;

		try {
			String documentEntity = "module_1_1-content-content_image";
			String endpoint = "contentapp/" + documentEntity //
					+ "/c365tmp-XXX/primaryContent/upload" //
					+ "?contextKey=" + URLEncoder.encode(contextKey, "UTF-8") //
					+ "&contextId=" + URLEncoder.encode(contextIdentifier, "UTF-8");

			CockpitHttpResponse<String> uploadResponse = uploadFile(absoluteFileLocation, endpoint, refClazz);

			if (uploadResponse.isSuccess()) {
				Type collectionType = new TypeToken<CockpitRestResponse<ObjectRef>>() {
				}.getType();
				// execute() keeps a body of known length in the response and any other body in the result.
				String body = StringUtils.isBlank(uploadResponse.getResult()) ? uploadResponse.getResponse() : uploadResponse.getResult();
				CockpitRestResponse<ObjectRef> refResponse = GsonCockpit.createDefault().fromJson(body, collectionType);
				result = refResponse.getResult();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads links for one context-addressed object:
	 * "/cockpit/service/rest/domainapp/E/context/K/ID/relationships?contextAction=local". The path
	 * values are not encoded.
	 */
	public CockpitHttpResponse<List<IDTXLink>> getRelationships(String entity, String contextKey, String contextId) {
		IMapResult<Object> mapResult = new MapResult<Object>();

		CockpitHttpResponse<List<IDTXLink>> linkResults = new CockpitHttpResponse<List<IDTXLink>>();

		StringBuilder endpoint = new StringBuilder();
		endpoint.append(COCKPITDEFAULTRESTBASE + "/domainapp/" + entity + "/context/" + contextKey + "/" + contextId + "/relationships?contextAction=local");
		CockpitHttpResponse<String> responseString = get(endpoint.toString(), mapResult);

		Type collectionType = new TypeToken<CockpitRestResponse<List<IDTXLink>>>() {
		}.getType();
		// Takes whichever field execute filled, depending on the response Content-Length.
		String body = StringUtils.isBlank(responseString.getResult()) ? responseString.getResponse() : responseString.getResult();
		CockpitRestResponse<List<IDTXLink>> response = responseString.isSuccess() ? GsonCockpit.createDefault().fromJson(body, collectionType) : null;
		// Status code and status are those of the call; a failed call gives no list.
		linkResults.setStatusCode(responseString.getStatusCode());
		linkResults.setResult(response != null ? response.getResult() : null, responseString.getResponseStatus());
		return linkResults;

	}

	/**
	 * Every getById overload for classes ends in the five-argument version with "/cockpit" as the
	 * prefix.
	 */
	public CockpitHttpResponse<String> getById(Class<? extends ISYSTEMObjectClass> contextObjectClass, String id) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return getById(contextObjectClass, id, mapResult);
	}

	public CockpitHttpResponse<String> getById(Class<? extends ISYSTEMObjectClass> contextObjectClass, String id, String expand) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return getById(contextObjectClass, id, expand, mapResult);
	}

	public CockpitHttpResponse<String> getById(Class<? extends ISYSTEMObjectClass> contextObjectClass, String id, IMapResult<Object> mapResult) {
		return getById(COCKPITDEFAULTCONTEXT, contextObjectClass, id, null, mapResult);
	}

	public CockpitHttpResponse<String> getById(Class<? extends ISYSTEMObjectClass> contextObjectClass, String id, String expand, IMapResult<Object> mapResult) {
		return getById(COCKPITDEFAULTCONTEXT, contextObjectClass, id, expand, mapResult);
	}

	/**
	 * Builds "<contextPath>/service/rest/domainapp/<endpoint>/<id>", adding "?expand=" when given.
	 * Id "42" with expand "all" gives ".../42?expand=all".
	 */
	public CockpitHttpResponse<String> getById(String contextPath, Class<? extends ISYSTEMObjectClass> contextObjectClass, String id, String expand,
			IMapResult<Object> mapResult) {
		String endpoint = ClassUtils.getEndpointAddress(getContextPath(), contextObjectClass.getName());
		if (StringUtils.isNotBlank(endpoint)) {
			endpoint = contextPath + COCKPITDEFAULTDOMAINREST + endpoint;
		}
		// The id is appended even when it is null or blank, which gives ".../null" or a trailing
		// "/".
		endpoint = endpoint + "/" + id;
		if (StringUtils.isNotBlank(expand)) {
			endpoint = endpoint + "?expand=" + expand;
		}
		return get(endpoint, mapResult);
	}

	public CockpitHttpResponse<String> getByContext(Class<? extends ISYSTEMObjectClass> contextObjectClass, String contextKey, String contextIdentifier,
			boolean localObjectVersion) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return getByContext(COCKPITDEFAULTCONTEXT, contextObjectClass, contextKey, contextIdentifier, localObjectVersion, mapResult);
	}

	/**
	 * Looks up an object by external context: ".../<endpoint>/search?contextKey=K&contextId=I",
	 * plus "&contextAction=local" when localObjectVersion is true. Values are not encoded.
	 */
	public CockpitHttpResponse<String> getByContext(String contextPath, Class<? extends ISYSTEMObjectClass> contextObjectClass, String contextKey, String contextIdentifier,
			boolean localObjectVersion, IMapResult<Object> mapResult) {
		String endpoint = ClassUtils.getEndpointAddress(getContextPath(), contextObjectClass.getName());
		if (StringUtils.isNotBlank(endpoint)) {
			endpoint = contextPath + COCKPITDEFAULTDOMAINREST + endpoint;
		}
		String contextAction = "";
		if (localObjectVersion) {
			contextAction = "&contextAction=local";
		}
		endpoint = endpoint + "/search?contextKey=" + contextKey + "&contextId=" + contextIdentifier + contextAction;
		return get(endpoint, mapResult);
	}

	/**
	 * Fetches the compiled CSS from /cockpit/service/rest/clientdomain/cicd/css.
	 * Returns an empty string if the request fails or the result is blank.
	 */
	public String getCss() {

		String css = "";

		// The url is "/cockpit/service/rest/clientdomain/cicd/css".
		CockpitHttpResponse<String> cssResponse = get(COCKPITDEFAULTRESTBASE + "/clientdomain/cicd/css");

		if (cssResponse.isSuccess()) {
			Type collectionType = new TypeToken<CockpitRestResponse<String>>() {
			}.getType();
			// Parses only getResult(); execute fills that field for bodies without a positive
			// Content-Length.
			CockpitRestResponse<String> result = GsonCockpit.createDefault().fromJson(cssResponse.getResult(), collectionType);
			if (result != null) {
				if (StringUtils.isNotBlank(result.getResult())) {
					return result.getResult();
				}
			}
		}

		return css;
	}

	public CockpitRestResponse<List<IPROCESSProcessDescription>> getProcesses() {

		// Searches all process descriptions through the domain endpoint of
		// PROCESSProcessDescriptionImpl.
		CockpitHttpResponse<String> searchResponse = search(PROCESSProcessDescriptionImpl.class);

		Type collectionType = new TypeToken<CockpitRestResponse<List<IPROCESSProcessDescription>>>() {
		}.getType();
		// The list comes back null when Gson gets a null body or the JSON has no result.
		CockpitRestResponse<List<IPROCESSProcessDescription>> response = GsonCockpit.createDefault().fromJson(searchResponse.getResult(), collectionType);

		return response;
	}

	public CockpitRestResponse<CockpitForm> getProcessStartForm(String processId) {
		// Builds "/cockpit/service/rest/processapp/process/<id>/form" and lets getForm fetch it.
		String formUri = COCKPITDEFAULTRESTBASE + "/processapp/process/" + processId + "/form";
		return getForm(formUri);
	}

	public CockpitRestResponse<CockpitForm> getTaskForm(String taskId) {
		String formUri = COCKPITDEFAULTRESTBASE + "/taskapp/task/" + taskId + "/form";
		return getForm(formUri);
	}

	/**
	 * Returns the parsed response only when it holds a form. A failed call or an empty result
	 * gives a new empty CockpitRestResponse, never null.
	 */
	public CockpitRestResponse<CockpitForm> getForm(String formUri) {
		CockpitRestResponse<CockpitForm> form = new CockpitRestResponse<CockpitForm>();

		CockpitHttpResponse<String> formResponse = get(formUri);

		if (formResponse.isSuccess()) {
			Type collectionType = new TypeToken<CockpitRestResponse<CockpitForm>>() {
			}.getType();
			CockpitRestResponse<CockpitForm> result = GsonCockpit.createDefault().fromJson(formResponse.getResult(), collectionType);
			if (result != null) {
				if (result.getResult() != null) {
					return result;
				}
			}
		}

		return form;

	}

	/**
	 * The variables map is serialised by Gson inside postJson; the reply's result is read as a
	 * plain string.
	 */
	public CockpitRestResponse<String> startProcess(String processId, Map<String, Object> variables) {

		CockpitHttpResponse<String> startResponse = postJson("processapp/process/" + processId + "/start", variables);

		Type collectionType = new TypeToken<CockpitRestResponse<String>>() {
		}.getType();
		CockpitRestResponse<String> response = GsonCockpit.createDefault().fromJson(startResponse.getResult(), collectionType);
		return response;
	}

	/**
	 * The body string is sent as it is; the reply is parsed into an execution store.
	 */
	public CockpitRestResponse<IPROCEXExecutionStore> startProcess(String processId, String body) {

		CockpitHttpResponse<String> startResponse = postJson("processapp/process/" + processId + "/start", body);

		Type collectionType = new TypeToken<CockpitRestResponse<IPROCEXExecutionStore>>() {
		}.getType();
		CockpitRestResponse<IPROCEXExecutionStore> response = GsonCockpit.createDefault().fromJson(startResponse.getResult(), collectionType);
		return response;
	}

	public CockpitRestResponse<String> completeTask(String taskId, String body) {
		return taskAction(taskId, "complete", body);
	}

	/**
	 * Posts to "taskapp/task/<taskId>/<action>"; completeTask passes "complete". The call is
	 * recorded when recording is on and the post succeeds.
	 */
	public CockpitRestResponse<String> taskAction(String taskId, String action, String body) {

		CockpitHttpResponse<String> actionResponse = postJson("taskapp/task/" + taskId + "/" + action, body);

		Type collectionType = new TypeToken<CockpitRestResponse<String>>() {
		}.getType();
		CockpitRestResponse<String> response = GsonCockpit.createDefault().fromJson(actionResponse.getResult(), collectionType);
		return response;
	}

	/**
	 * handles the base context value and send plain get to the given uri e.g.:
	 * get("processapp/process/fincost_DepositApplication/start")
	 */
	public CockpitHttpResponse<String> getJson(String endpoint) {
		// Puts the endpoint under "/cockpit/service/rest/" and reads it with the default JSON
		// Accept header.
		IMapResult<Object> mapResult = new MapResult<Object>();
		String getFrom = COCKPITDEFAULTRESTBASE + "/" + endpoint;

		return get(getFrom, null, mapResult);
	}

	/**
	 * Despite its name, contextPath is the full request path or URL.
	 */
	public CockpitHttpResponse<String> get(String contextPath) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return get(contextPath, null, mapResult);
	}

	public CockpitHttpResponse<String> get(String contextPath, Map<String, String> requestHeaderMap) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return get(contextPath, requestHeaderMap, mapResult);
	}

	public CockpitHttpResponse<String> get(String contextPath, IMapResult<Object> mapResult) {
		return get(contextPath, "application/json", null, mapResult);
	}

	public CockpitHttpResponse<String> get(String contextPath, Map<String, String> requestHeaderMap, IMapResult<Object> mapResult) {
		return get(contextPath, "application/json", requestHeaderMap, mapResult);
	}

	/**
	 * A path that starts with neither "http" nor "/" gets a leading slash, and spaces become "%20"
	 * ("a b" gives "/a%20b"). Nothing else is encoded.
	 */
	public CockpitHttpResponse<String> get(String contextPath, String requestMediaType, Map<String, String> requestHeaderMap, IMapResult<Object> mapResult) {

		if (!StringUtils.startsWith(contextPath, "http") && !StringUtils.startsWith(contextPath, "/")) {
			contextPath = "/" + contextPath;
		}
		contextPath = StringUtils.replace(contextPath, " ", "%20");

		GetMethod httpMethod = new GetMethod(contextPath);
		// Accept defaults to JSON. Headers in requestHeaderMap are applied later in execute with
		// setRequestHeader, so a same-name entry replaces these.
		httpMethod.addRequestHeader(new Header("Accept", requestMediaType));
		httpMethod.addRequestHeader(new Header("Content-Type", "application/json"));

		CockpitHttpResponse<String> response = execute(httpMethod, contextPath, requestHeaderMap, mapResult);

		return response;
	}

	/**
	 * Reads the body from whichever field execute filled. Gson yielding null, or a
	 * JsonSyntaxException, gives FAILURE_CANCELLED; otherwise SUCCESS, even when the parsed result
	 * itself is null.
	 */
	@SuppressWarnings("unchecked")
	public CockpitHttpResponse<BASEObjectImpl> getBaseObject(CockpitHttpResponse<String> clientResponse) {

		Type collectionType = new TypeToken<CockpitRestResponse<BASEObjectImpl>>() {
		}.getType();
		try {
			CockpitRestResponse<BASEObjectImpl> response = null;

			if (StringUtils.isBlank(clientResponse.getResult())) {
				response = GsonCockpit.createDefault().fromJson(clientResponse.getResponse(), collectionType);
			} else {
				response = GsonCockpit.createDefault().fromJson(clientResponse.getResult(), collectionType);
			}

			CockpitHttpResponse<BASEObjectImpl> baseObjectResponse = new CockpitHttpResponse<BASEObjectImpl>();

			if (response == null) {
				baseObjectResponse.setResponseStatus(Status.FAILURE_CANCELLED);
			} else {
				baseObjectResponse.setResult(response.getResult(), Status.SUCCESS);
			}

			return baseObjectResponse;
		} catch (JsonSyntaxException e) {
			CockpitHttpResponse<BASEObjectImpl> errResponse = new CockpitHttpResponse<BASEObjectImpl>(Status.FAILURE_CANCELLED);
			return errResponse;
		}
	}

	/**
	 * Copies the cockpit id of the parsed object on success; otherwise it passes on the status and
	 * status text of the parse.
	 */
	public CockpitHttpResponse<String> getCockpitId(CockpitHttpResponse<String> clientResponse) {

		CockpitHttpResponse<String> cockpitIdResponse = new CockpitHttpResponse<String>();

		CockpitHttpResponse<BASEObjectImpl> response = getBaseObject(clientResponse);

		if (response.isSuccess() && response.getResult() != null) {
			cockpitIdResponse.setResult(response.getResult().getCockpitId(), Status.SUCCESS);
		} else {
			cockpitIdResponse.setResponseStatus(response.getResponseStatus());
			cockpitIdResponse.setStatusText(response.getStatusText());
		}

		return cockpitIdResponse;
	}

	/**
	 * Posts each object in list order and ignores the single results; the method returns null
	 * whatever happened.
	 */
	public CockpitHttpResponse<String> post(List<? extends IBASEObject> instanceList) {
		for (IBASEObject instance : instanceList) {
			post(instance);
		}
		return null;
	}

	public CockpitHttpResponse<String> post(IBASEObject instance) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		// An empty action adds no "?action=" parameter.
		return post(instance, "", mapResult);
	}

	public CockpitHttpResponse<IBASEObject> postForId(IBASEObject instance) {
		return postForId(instance, null);
	}

	/**
	 * Posts the object, reads the cockpit id from the reply and writes it into the caller's
	 * object. The result takes the post status and carries the post's raw result string as its
	 * response.
	 */
	public CockpitHttpResponse<IBASEObject> postForId(IBASEObject instance, String action) {

		CockpitHttpResponse<String> response = this.post(instance, action);

		CockpitHttpResponse<String> cockpitIdResponse = this.getCockpitId(response);
		if (cockpitIdResponse.isSuccess()) {
			// The id is changed only when the reply parsed, so a failed post leaves the caller's
			// id as it was.
			instance.setCockpitId(cockpitIdResponse.getResult());
		}
		CockpitHttpResponse<IBASEObject> result = new CockpitHttpResponse<IBASEObject>(response.getResponseStatus(), instance);
		result.setResponse(response.getResult());

		if (!result.isSuccess()) {
			LOGGER.error("Error: {}", result);
		}

		return result;
	}

	public CockpitHttpResponse<String> post(IBASEObject instance, IMapResult<Object> mapResult) {
		return post(instance, "", mapResult);
	}

	public CockpitHttpResponse<String> post(Object instance, String postAction) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return post(instance, postAction, mapResult);
	}

	public CockpitHttpResponse<String> post(Object instance, String postAction, IMapResult<Object> mapResult) {

		return post(COCKPITDEFAULTCONTEXT, instance, postAction, mapResult);

	}

	/**
	 * Resolves the endpoint from the runtime class; BusinessUnitAssignment falls back to
	 * "/service/rest/organizationapp/assignment". Domain objects get
	 * "<contextPath>/service/rest/domainapp/" in front, any other object only the contextPath.
	 */
	public CockpitHttpResponse<String> post(String contextPath, Object instance, String postAction, IMapResult<Object> mapResult) {

		String endpointPure = ClassUtils.getEndpointAddress(getContextPath(), instance.getClass().getName());
		if (StringUtils.isBlank(endpointPure) && instance instanceof BusinessUnitAssignment) {
			endpointPure = COCKPITDEFAULTREST + "organizationapp/assignment";
		}
		String endpoint = endpointPure;

		if (StringUtils.isNotBlank(endpoint)) {
			if (instance instanceof IBASEObject) {
				endpoint = contextPath + COCKPITDEFAULTDOMAINREST + endpoint;
			} else {
				endpoint = contextPath + endpoint;
			}
		}

		// The recorded step keeps the endpoint without prefix or action, and recordCall derives
		// the step file name from it.
		CockpitPackageDeploymentStep request = new CockpitPackageDeploymentStep(endpointPure);

		if (StringUtils.isNotBlank(postAction)) {
			// The action goes into both the URL and the recorded step, so the recording can repeat
			// it.
			endpoint = endpoint + "?action=" + postAction;
			request.setPostAction(postAction);
		}
		// Collapses slashes doubled by the join: contextPath "/cockpit/" and endpoint
		// "/service/rest/x" give "/cockpit//service/rest/x" and then "/cockpit/service/rest/x".
		endpoint = StringUtils.replace(endpoint, "//", "/");
		Gson gson = GsonCockpit.createDefault();
		// recordCall writes domain objects without their cockpit id; the request still carries it.
		String jsonPost = gson.toJson(instance);
		// The call is recorded before the request is sent, so a step is written even when the post
		// fails.
		recordCall(instance, jsonPost, request);

		String requestType = "application/json";
		return post(endpoint, jsonPost, requestType, mapResult);
	}

	/**
	 * Writes one step file and registers the step. The body is a JSON string or a File; domain
	 * objects are written with their id removed, and files as Base64.
	 */
	private void recordCall(Object instance, Object body, CockpitPackageDeploymentStep request) {

		/*
		 * Prepare details for file storage
		 */
		String fileName = request.getBaseUri();
		// Drops a "domainapp_" prefix and any query part from the file name:
		// "contentapp/x/upload?contextKey=k" gives "contentapp/x/upload".
		if (StringUtils.startsWith(fileName, "domainapp_")) {
			fileName = StringUtils.substringAfter(fileName, "domainapp_");
		}
		if (StringUtils.contains(fileName, "?")) {
			fileName = StringUtils.substringBefore(fileName, "?");
		}

		if (StringUtils.isNotBlank(getPreconfigTargetDir()) && StringUtils.isNotBlank(getPreconfigName())) {

			if (instance != null) {
				if (instance instanceof IBASEObject) {
					// The step is written without the cockpit id; the caller's object keeps it.
					String cockpitId = ((IBASEObject) instance).getCockpitId();
					((IBASEObject) instance).setCockpitId(null);
					body = GsonCockpit.createDefault().toJson(instance);
					((IBASEObject) instance).setCockpitId(cockpitId);
					// Domain steps carry the JSON made without the id; content and assignment
					// steps keep the body they were given.
					request.setRequestType(CockpitPackageDeploymentStepType.domain);
				} else if (instance instanceof ICONTENTBaseObject) {
					request.setRequestType(CockpitPackageDeploymentStepType.contentUpload); // TODO
																							// requestType
																							// could
																							// be
																							// domain
																							// as
																							// well
				} else if (instance instanceof BusinessUnitAssignment) {
					request.setRequestType(CockpitPackageDeploymentStepType.assignment); // TODO
																							// requestType
																							// could
																							// be
																							// domain
																							// as
																							// well
				}
			} else if (body != null && body instanceof File) {
				request.setRequestType(CockpitPackageDeploymentStepType.contentUpload);
				try {
					byte[] fileBytes = FileUtils.readFileToByteArray((File) body);
					body = StringUtils.toBase64FromBytes(fileBytes);
				} catch (Exception e) {
					LOGGER.warn("Error when converting file to contentUpload instruction", e);
				}
			}
			try {

				// Only String bodies are written; a null body, such as postJson with a null
				// object, is skipped. Step 7 with file name "f" gives "<dir>/<name>/0007_f".
				if (body instanceof String) {
					// The counter moves before the write; if the write throws, the number stays
					// used and the step is not added to the definition.
					setStepNumber(getStepNumber()+1);
					request.setStepNumber(getStepNumber());
					FileUtils.writeStringToFile(
							new File(getPreconfigTargetDir() + "/" + getPreconfigName() + "/" + String.format("%04d", getStepNumber()) + "_" + fileName), //
							body.toString(), Charset.forName("UTF-8"));
					// Steps are keyed by number, so an equal number after setStepNumber replaces
					// the earlier entry and overwrites its file.
					addDeploymentDefinitionStep(getStepNumber(), request);
				} else {
					LOGGER.error("Skipped undefined step");
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * An endpoint that does not start with "http" is placed under "/cockpit/service/rest/". A
	 * String object is sent verbatim; anything else goes through Gson. A null object sends an empty
	 * body.
	 */
	public CockpitHttpResponse<String> postJson(String endpoint, Object object) {

		// The step is recorded with the endpoint as given, without the REST prefix, and only after
		// a successful post.
		String requestType = "application/json";

		IMapResult<Object> mapResult = new MapResult<Object>();

		String postTo = null;
		if (!StringUtils.startsWith(endpoint, "http")) {
			postTo = COCKPITDEFAULTRESTBASE + "/" + endpoint;
		} else {
			postTo = endpoint;
		}

		String jsonPost = null;
		if (object != null) {

			if (object instanceof String) {
				jsonPost = (String) object;
			} else {
				Gson gson = GsonCockpit.createDefault();
				jsonPost = gson.toJson(object);
			}

		}

		CockpitHttpResponse<String> result = post(postTo, jsonPost, requestType, mapResult);

		if (result.isSuccess()) {

			CockpitPackageDeploymentStep request = new CockpitPackageDeploymentStep(endpoint);
			// The original object goes to recordCall as the instance; a domain object there is
			// rewritten without its id, and a String object is recorded without a request type.
			recordCall(object, jsonPost, request);
		}

		return result;
	}

	/**
	 * Adds the leading slash like get does but does not encode spaces.
	 */
	public CockpitHttpResponse<String> post(String contextPath, String requestContent, String requestApplicationType, IMapResult<Object> mapResult) {

		// Not recorded here: post(Object...) and postJson record their own calls.
		if (!StringUtils.startsWith(contextPath, "http") && !StringUtils.startsWith(contextPath, "/")) {
			contextPath = "/" + contextPath;
		}

		PostMethod httpMethod = new PostMethod(contextPath);

		try {
			// A null content is sent as an empty body.
			StringRequestEntity requestEntity = new StringRequestEntity(Strings.nullToEmpty(requestContent), requestApplicationType, "UTF-8");
			httpMethod.setRequestEntity(requestEntity);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Invalid encoding", e);
		}

		// The path is passed on only for logging; the method already holds the request URI.
		return execute(httpMethod, contextPath, null, mapResult);
	}

	/**
	 * Always uses the fixed "/cockpit/service/rest/domainapp/" prefix and the object's cockpit id:
	 * ".../domainapp/<endpoint>/<id>".
	 */
	public CockpitHttpResponse<String> delete(IBASEObject instance) {

		String endpoint = ClassUtils.getEndpointAddress(getContextPath(), instance.getClass().getName());
		String deleteEndpoint = COCKPITDEFAULTRESTBASE + "/domainapp/" + endpoint + "/" + instance.getCockpitId();

		return delete(deleteEndpoint);

	}

	/**
	 * Only a missing leading slash is added; the path is otherwise sent unchanged.
	 */
	public CockpitHttpResponse<String> delete(String contextPath) {

		IMapResult<Object> mapResult = new MapResult<Object>();

		if (!StringUtils.startsWith(contextPath, "http") && !StringUtils.startsWith(contextPath, "/")) {
			contextPath = "/" + contextPath;
		}

		DeleteMethod httpMethod = new DeleteMethod(contextPath);

		return execute(httpMethod, contextPath, null, mapResult);
	}

	public CockpitHttpResponse<String> put(IBASEObject instance) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		// ignoreNullValues false sends the full JSON with no "ignoreNulls" parameter.
		return put(instance, false, mapResult);
	}

	public CockpitHttpResponse<String> put(IBASEObject instance, boolean ignoreNullValues) {
		IMapResult<Object> mapResult = new MapResult<Object>();
		return put(instance, ignoreNullValues, mapResult);
	}

	public CockpitHttpResponse<String> put(IBASEObject instance, boolean ignoreNullValues, IMapResult<Object> mapResult) {
		return put(COCKPITDEFAULTCONTEXT, instance, ignoreNullValues, mapResult);
	}

	/**
	 * Builds "<contextPath>/service/rest/domainapp/<endpoint>[/<id>]", then optional upsert
	 * parameters and "ignoreNulls=true". Id "7" with ignoreNulls gives ".../7?ignoreNulls=true".
	 */
	public CockpitHttpResponse<String> put(String contextPath, IBASEObject instance, boolean ignoreNullValues, IMapResult<Object> mapResult) {

		String endpoint = ClassUtils.getEndpointAddress(getContextPath(), instance.getClass().getName());
		if (StringUtils.isNotBlank(endpoint)) {
			endpoint = contextPath + COCKPITDEFAULTDOMAINREST + endpoint;
		}

		// Without a cockpit id the PUT goes to the collection path of the endpoint.
		if (StringUtils.isNotBlank(instance.getCockpitId())) {
			endpoint = endpoint + "/" + instance.getCockpitId();
		}

		/*
		 * if contextKey and contextIdentifier are available as upsert
		 */
		if (StringUtils.isNotBlank(instance.getObjexternalcontextcode()) && StringUtils.isNotBlank(instance.getObjexternalcontentproviderrecordid())) {
			// Upsert parameters are added only when both external values are present; contextId is
			// encoded with UrlUtils, contextKey is not.
			endpoint = endpoint + "?contextKey=" + instance.getObjexternalcontextcode() + "&contextId=" + UrlUtils.encodeURIComponent(instance
					.getObjexternalcontentproviderrecordid());
		}

		// Joins with "&" when a "?" is already there, otherwise it opens the query string.
		if (ignoreNullValues) {
			if (StringUtils.contains(endpoint, "?")) {
				endpoint = endpoint + "&";
			} else {
				endpoint = endpoint + "?";
			}
			endpoint = endpoint + "ignoreNulls=true";
		}
		Gson gson = GsonCockpit.createDefault();
		// Unlike a recorded post, the JSON here keeps the cockpit id, and PUT calls are never
		// recorded.
		String jsonPost = gson.toJson(instance);

		return put(endpoint, jsonPost, mapResult);
	}

	public CockpitHttpResponse<String> put(String contextPath, String requestContent, IMapResult<Object> mapResult) {

		if (!StringUtils.startsWith(contextPath, "http") && !StringUtils.startsWith(contextPath, "/")) {
			contextPath = "/" + contextPath;
		}

		PutMethod httpMethod = new PutMethod(contextPath);
		try {
			// The body is always sent as UTF-8 JSON.
			StringRequestEntity requestEntity = new StringRequestEntity(requestContent, "application/json", "UTF-8");
			httpMethod.setRequestEntity(requestEntity);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Invalid encoding", e);
		}

		return execute(httpMethod, contextPath, null, mapResult);
	}

	/**
	 * Sends the method and maps the outcome. A 200 gives SUCCESS; any other status from 200 up
	 * gives FAILURE_CANCELLED with the body and status code; an exception gives FAILURE_CANCELLED
	 * and fills mapResult with "500" and the message.
	 */
	@SuppressWarnings("resource")
	private CockpitHttpResponse<String> execute(HttpMethodBase httpMethod, String contextPath, Map<String, String> requestHeaderMap, IMapResult<Object> mapResult) {
		// Starts as a failure, so an exception, a null method or a status below 200 all return
		// FAILURE_CANCELLED unless changed below.
		CockpitHttpResponse<String> response = new CockpitHttpResponse<String>(Status.FAILURE_CANCELLED);

		// Callers may pass null; a local MapResult then takes the timing and code.
		if (mapResult == null) {
			mapResult = new MapResult<Object>();
		}

		String responseString = null;
		String methodName = null;

		if (httpMethod != null) {
			try {
				methodName = httpMethod.getClass().getSimpleName();
				LOGGER.debug("--> " + methodName + " " + contextPath);
				long startTime = System.currentTimeMillis();

				// Sent preemptively on every request while set, not only after a 401 challenge.
				if (this.authEncoded != null) {
					httpMethod.addRequestHeader("Authorization", "Basic " + this.authEncoded);
				}

				if (requestHeaderMap != null) {
					for (Map.Entry<String, String> requestHeaderEntry : requestHeaderMap.entrySet()) {
						// setRequestHeader replaces a header of the same name, so map entries win
						// over the Accept, Content-Type or Authorization headers set earlier.
						httpMethod.setRequestHeader(requestHeaderEntry.getKey(), requestHeaderEntry.getValue());
					}
				}

				// collapse duplicate slashes in relative request paths
				URI uri = httpMethod.getURI();
				if (uri != null && !StringUtils.startsWith(uri.toString(), "http") && StringUtils.contains(uri.toString(), "//")) {
					uri = new URI(StringUtils.replace(uri.toString(), "//", "/"));
					httpMethod.setURI(uri);
				}
				// Transport failures throw and go to the catch block below; a received reply of
				// any status returns its code.
				int responseCode = getClient().executeMethod(httpMethod);

				long stopTime = System.currentTimeMillis();
				// The elapsed time in milliseconds and the status code go into mapResult for the
				// caller.
				long elapsedTime = stopTime - startTime;

				Header responseHeaderContentType = httpMethod.getResponseHeader("Content-Type");

				Header responseHeaderContentLength = httpMethod.getResponseHeader("Content-Length");

				mapResult.setHttpRequestDuration(elapsedTime);
				mapResult.setHttpResponseCode(String.valueOf(responseCode));

				response.setStatusCode(responseCode);

				// Every normal HTTP status is at least 200 here, so the else branch covers only
				// unusual codes such as 1xx.
				if (responseCode >= 200) {
					if (responseHeaderContentLength != null) {
						String contentLength = responseHeaderContentLength.getValue();
						// A non-numeric Content-Length throws here and the call ends as a failure.
						// The log divides as integers: 3,000,000 / 1,024,000 gives 2, and anything
						// below 1,024,000 bytes logs 0 MB.
						int contentSize = Integer.valueOf(contentLength);
						LOGGER.info("==> Start " + methodName + " " + contextPath + ": " + Math.round(contentSize / 1024000) + " MB");
					}

					// Reads only status code and text; the body is read below so that its stream
					// is consumed once.
					CockpitHttpResponse<?> objResponse = processResponse(httpMethod, false, mapResult);

					// Only exactly 200 counts as success; 201 or 204 take the error branch.
					if (objResponse.getStatusCode() == 200) {
						// A body with a positive declared length goes into the response field and
						// leaves the result unset. An unknown length (-1) or zero goes into the
						// result, which is why callers check both fields.
						if (httpMethod.getResponseContentLength() > 0) {

							InputStream inputStream = httpMethod.getResponseBodyAsStream();
							responseString = FileUtils.getStreamToString(inputStream);
							inputStream.close();

							response.setResponse(responseString);
							response.setResponseStatus(Status.SUCCESS);
						} else {
							responseString = httpMethod.getResponseBodyAsString();
							response.setResult(responseString, Status.SUCCESS);
						}
					} else {

						// The error body is parsed to log the server's detail messages; if it is
						// not that JSON, the raw body is logged instead.
						responseString = httpMethod.getResponseBodyAsString();
						try {

							Gson gson = GsonCockpit.createDefaultPrettyPrint();
							CockpitRestResponse<?> cockpitPageResponse = gson.fromJson(responseString, CockpitRestResponse.class);

							if (cockpitPageResponse.getDetails() != null) {
								for (ILogEntry logEntry : cockpitPageResponse.getDetails().getChildEntries()) {
									LOGGER.error("{} ({})", logEntry.getMessage(), logEntry.getMessageId());
								}
							}

						} catch (Exception e) {
							LOGGER.error("HTTP " + objResponse.getStatusCode() + " for " + httpMethod.getURI() + ".\n" + "Response was: >>>\n"
									+ StringUtils.shortenString(responseString, 500) + "\n<<<<");
						}

						if (StringUtils.isNotBlank(responseString)) {
							// That literal escape text is replaced with a single quote both in the
							// log below and in the stored result.
							responseString = responseString.replace("\\u002", "'");
						}

						LOGGER.error("HTTP " + objResponse.getStatusCode() + " for " + httpMethod.getURI() + ".\n" + "Response was: >>>\n"
								+ StringUtils.shortenString(responseString, 500) + "\n<<<<");

						// The failure keeps the body and the real status code for callers such as
						// initWithlicense, which checks for 401.
						response.setResult(responseString, Status.FAILURE_CANCELLED);
						response.setStatusCode(objResponse.getStatusCode());
					}
				} else {
					// response had an error
					if (responseHeaderContentType != null) {
						responseString = httpMethod.getResponseBodyAsString();
						response.setResult(responseString, Status.FAILURE_CANCELLED);
					}

				}
			} catch (Exception e) {// catch an extend ALL exception to guarantee
									// the correct return type
				mapResult.setHttpResponseCode("500");
				// A failure after executeMethod keeps the status code already stored in the
				// response; the status stays FAILURE_CANCELLED.
				mapResult.setHttpResponseText(e.getMessage());

				String requestUrl = "--none--";
				try {
					if (httpMethod != null) {
						requestUrl = httpMethod.getURI().toString();
					}
				} catch (Exception e1) {
				}

				// The host URL is joined with the relative request URI for the log.
				String host = getClient().getHostConfiguration().getHostURL();

				LOGGER.error(host + requestUrl + ": " + e.getMessage(), e);
			} finally {
				// Runs on every path, so the connection goes back to its manager before another
				// request is sent.
				httpMethod.releaseConnection();
				LOGGER.debug("<-- Done " + methodName + " " + contextPath);
			}
		} else {// if method == null
			LOGGER.error("httpRequestMethod is null");
		}

		return response;
	}

	/**
	 * Downloads from "/cockpit/service/rest/" + endpoint into the target folder.
	 */
	public CockpitHttpResponse<String> downloadFile(String endpoint, String targetFolderLocation, String targetFileName) {

		IMapResult<Object> mapResult = new MapResult<Object>();

		String downloadFromUri = COCKPITDEFAULTRESTBASE + "/" + endpoint;

		return downloadFile(downloadFromUri, "", targetFolderLocation, targetFileName, mapResult);
	}

	/**
	 * Writes the body to a file only when the reply has a Content-Length header with a positive
	 * value and processResponse reports success. A reply without a length returns
	 * FAILURE_CANCELLED with nothing written. No Authorization header is added here, only the
	 * client-state credentials.
	 */
	public CockpitHttpResponse<String> downloadFile(String contextPath, String fileUri, String outputFileFolder, String outputFileName, IMapResult<Object> mapResult) {

		CockpitHttpResponse<String> response = new CockpitHttpResponse<String>(Status.FAILURE_CANCELLED);

		String fileDownload = contextPath + fileUri;

		GetMethod httpMethod = null;

		try {
			LOGGER.info("--> DOWNLOAD " + fileDownload + " to " + outputFileFolder + " " + outputFileName);

			httpMethod = new GetMethod(fileDownload);
			int responseCode = getClient().executeMethod(httpMethod);

			Header responseHeader = httpMethod.getResponseHeader("Content-Length");
			if (responseCode >= 200) {
				if (responseHeader != null) {
					String contentLength = responseHeader.getValue();
					// Uses the same integer MB estimate as execute; a non-numeric header throws
					// and goes to the catch block.
					int contentSize = Integer.valueOf(contentLength);
					LOGGER.info("==> Start Download " + fileUri + ": " + Math.round(contentSize / 1024000) + " MB");

					CockpitHttpResponse<Object> objResponse = processResponse(httpMethod, false, mapResult);

					response.setStatusCode(objResponse.getStatusCode());

					if (objResponse.isSuccess()) {
						if (httpMethod.getResponseContentLength() > 0) {

							// A separator is added so that "out" and "f.bin" join to "out/f.bin".
							if (!StringUtils.endsWith(outputFileFolder, "/")) {
								outputFileFolder = outputFileFolder + "/";
							}

							// Create required target folders if necessary
							Files.createDirectories(Paths.get(outputFileFolder));

							String absoluteFileLocation = outputFileFolder + outputFileName;
							File targetFile = new File(absoluteFileLocation);
							// Files.copy throws FileAlreadyExistsException when the target exists
							// and no replace option is passed, so any old file is deleted first.
							if (targetFile.exists()) {
								targetFile.delete();
							}
							Path target = Paths.get(outputFileFolder, outputFileName);

							InputStream inputStream = httpMethod.getResponseBodyAsStream();
							Files.copy(inputStream, target);

							// The result is the written file's path, not its content.
							response.setResult(absoluteFileLocation, Status.SUCCESS);
							inputStream.close();

							LOGGER.info("<== Finished download of " + fileUri + ": " + Math.round(contentSize / 1024000) + " MB to " + absoluteFileLocation);

						}
					} else {
						LOGGER.error("HTTP Status Code: " + response.getStatusCode());
					}
				}

			}
			LOGGER.info("<-- Done GET " + fileDownload);
		} catch (Exception e) {
			// Any error, including a failed copy, leaves the response at FAILURE_CANCELLED.
			LOGGER.error("An error occured", e);
		} finally {
			if (httpMethod != null) {
				httpMethod.releaseConnection();
			}
		}
		return response;
	}

	/**
	 * Wraps the status code, the status text and, if requested, the response
	 * body of the executed method into a response object.
	 */
	public static CockpitHttpResponse<Object> processResponse(HttpMethod httpMethod, boolean getResponseAsString, IMapResult<Object> mapResult) {
		// A status of 0 or less, meaning none was received, is reported as -1.
		int statusCode = -1;
		if (httpMethod.getStatusCode() > 0) {
			statusCode = httpMethod.getStatusCode();
		}
		String statusText = httpMethod.getStatusText();

		String responseString = "";

		// execute and downloadFile pass false, so here the body is never read and stays "" for
		// their streaming reads.
		if (getResponseAsString) {
			try {
				responseString = httpMethod.getResponseBodyAsString();
				if (responseString == null) {
					responseString = "";
				}
			} catch (IOException e) {
				LOGGER.warn("IOException while getting responseAsString: " + e.getMessage());
			}
		}

		// Checks for debug but writes at info, so the line appears only when debug logging is
		// enabled.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.info("status CODE: " + statusCode + ", status TEXT: " + statusText + "\n response string: " + responseString);
		}
		CockpitHttpResponse<Object> response = new CockpitHttpResponse<Object>(statusCode, statusText, responseString, mapResult);
		return response;
	}

	public HttpClient getClient() {
		return client;
	}

	/**
	 * Replaces only the client; authEncoded stays, so execute still adds the old Basic header.
	 */
	public void setClient(HttpClient client) {
		this.client = client;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getPreconfigTargetDir() {
		return preconfigTargetDir;
	}

	public void setPreconfigTargetDir(String preconfigTargetDir) {
		this.preconfigTargetDir = preconfigTargetDir;
	}

	public String getPreconfigName() {
		return preconfigName;
	}

	public void setPreconfigName(String preconfigName) {
		this.preconfigName = preconfigName;
	}

	public int getStepNumber() {
		return stepNumber;
	}

	/**
	 * Resetting the counter restarts the file numbers; later recordings overwrite files and map
	 * entries with the same numbers.
	 */
	public void setStepNumber(int stepNumber) {
		this.stepNumber = stepNumber;
	}

	public CockpitRemoteDeployment getDeploymentDefinition() {
		return deploymentDefinition;
	}

	public void setDeploymentDefinition(CockpitRemoteDeployment deploymentDefinition) {
		this.deploymentDefinition = deploymentDefinition;
	}
	
	/**
	 * Creates the definition and a HashMap of steps when missing; a step number already present is
	 * replaced.
	 */
	public void addDeploymentDefinitionStep(Integer step, CockpitPackageDeploymentStep deploymentStep) {
		
		if (this.deploymentDefinition == null) {
			this.deploymentDefinition = new CockpitRemoteDeployment();
		}
		if (this.deploymentDefinition.getSteps()==null) {

			Map<Integer, CockpitPackageDeploymentStep> stepsMap = Maps.newHashMap();
			this.deploymentDefinition.setSteps(stepsMap);
		}
		this.deploymentDefinition.getSteps().put(step, deploymentStep);
	}
}
