package com.vd.jenerateit.modelaccess.vorto.repo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.core.api.model.model.ModelType;
import org.eclipse.vorto.core.api.repository.ModelResource;

/**
 * This is the default implementation to get Vorto models from a Vorto repository using the REST API. 
 * 
 */
public class VortoRepository {
	
	private static final String STANDARD_SCHEMA = "https";
	private static final String STANDARD_HOST = "vorto.eclipse.org";
	private static final int STANDARD_PORT = 443;
	private static final String STANDARD_PATH = "/rest";
	
	private static final String MODEL = "/model";
	private static final String FILE = "/file";
	
	private final URI baseUri;

	/**
	 * Creates a Vorto repository reader for the eclipse Vorto cloud repository
	 */
	public VortoRepository() throws URISyntaxException {
		// This builds the default public repository URI from the constants above.
		this(new URIBuilder().setScheme(STANDARD_SCHEMA).setHost(STANDARD_HOST).setPort(STANDARD_PORT).setPath(STANDARD_PATH).build());
	}    
	
	/**
	 * When a specific Vorto repository is given, then use it to get the models from
	 * @param baseUri uri URL of the Vorto repository eg. https://vorto.eclipse.org/rest/
	 */
	public VortoRepository(URI baseUri) {
		this.baseUri = baseUri;
	}
	
	@SuppressWarnings("serial")
	private class RestModelResource extends ModelResource {
		/**
		 * this field is set after Gson transform the JSon string into a Java object.
		 */
		public ModelType modelType;
		

		public RestModelResource(ModelId id, String description,
				String displayName, List<ModelId> references) {
			super(id, description, displayName, references);
		}
	}
	
	public ModelResource getModelResource(ModelId modelId) throws IOException {
		try {
			// The model path is appended to the base path as is. For example, base path "/rest"
			// gives "/rest/model/ns/name/1.0.0".
			URI uri = new URIBuilder(baseUri).setPath(new StringBuilder(baseUri.getPath()).append(MODEL).append(getModelIdPathSegments(modelId)).toString()).build();
			HttpResponse respone = Request.Get(uri).execute().returnResponse();
			if (respone == null) {
				throw new IOException("Vorto Repositry answers the HTTP REST request with invalid data");
			}
			try {
				validateResponse(uri, respone);
				
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				InputStreamReader reader = new InputStreamReader(respone.getEntity().getContent());
				RestModelResource modelResource = gson.fromJson(reader, RestModelResource.class);
				// Gson fills modelType on this subclass from the JSON. It is copied onto the id so
				// callers see the type there.
				modelResource.getId().setModelType(modelResource.modelType);
				return modelResource;
			} finally {
				// Consuming the entity in finally releases the connection whether parsing succeeds
				// or fails.
				EntityUtils.consume(respone.getEntity());
			}
		} catch (IOException ex) {
			// IOExceptions pass through unchanged. Anything else, such as a Gson runtime exception
			// or a URI build error, is wrapped so callers handle only IOException.
			throw ex;
		} catch (Exception ex) {
			// Gson will throw non-checked exception, but we should only deliver IOException
			throw new IOException("Error while read Vorto model from repository", ex);
		}
	}

	private void validateResponse(URI uri, HttpResponse respone)
			throws IOException {
		// Only status 200 is accepted. A length of 0 is rejected, but an unknown length (-1)
		// passes.
		if ( respone.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Vorto Repositry answers the HTTP REST request ("+uri+") with code '" + respone.getStatusLine().getStatusCode() + "'");
		}
		if ( respone.getEntity().getContentLength() == 0) {
			throw new IOException("Vorto Repositry answers the HTTP REST request ("+uri+") with empty data");
		}
	}
	
	public byte[] downloadModelContent(ModelId modelId) throws IOException {
		try {
			URI uri = new URIBuilder(baseUri).setPath(new StringBuilder(baseUri.getPath()).append(MODEL).append(FILE).append(getModelIdPathSegments(modelId)).toString()).build();
			HttpResponse respone = Request.Get(uri).execute().returnResponse();
			if (respone == null) {
				throw new IOException("Vorto Repositry answers the HTTP REST request with invalid data");
			}
			try {
				validateResponse(uri, respone);
				return EntityUtils.toByteArray(respone.getEntity());
			} finally {
				EntityUtils.consume(respone.getEntity());
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			// Gson will throw non-checked exception, but we should only deliver IOException
			throw new IOException("Error while read Vorto model from repository", ex);
		}
	}
	
	public InputStream streamModelContent(ModelId modelId) throws IOException {
		// The whole model file is held in memory before streaming.
		return new ByteArrayInputStream(downloadModelContent(modelId));
	}

	private String getModelIdPathSegments(ModelId modelId) {
		// The segments are namespace, name and version, joined with "/" and not encoded.
		return new StringBuilder("/").append(modelId.getNamespace()).append("/").append(modelId.getName()).append("/").append(modelId.getVersion()).toString();
	}
}
