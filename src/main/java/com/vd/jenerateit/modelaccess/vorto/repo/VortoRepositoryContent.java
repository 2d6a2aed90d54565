/*
 * Holds one repository model's resource description together with its downloaded bytes, and builds
 * lists of these by following model references. addContentWithDependencies walks the references:
 * it fetches the description, skips ids already in the list, downloads the content, adds the
 * entry, then recurses into each referenced id. The list therefore ends in depth-first order, with
 * each model placed before the models it references.
 */
package com.vd.jenerateit.modelaccess.vorto.repo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.core.api.model.model.ModelType;
import org.eclipse.vorto.core.api.repository.ModelResource;
import org.jenerateit.modelaccess.ModelAccessException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class VortoRepositoryContent {

	/**
	 * Looked up once, when the class is initialized, through the bundle context of the bundle that
	 * holds this class.
	 */
	private static LogService logger;
	
	static {
		BundleContext bundleContext = FrameworkUtil.getBundle(VortoRepositoryContent.class).getBundleContext();
		ServiceReference<LogService> ref = bundleContext.getServiceReference(LogService.class);
		logger = bundleContext.getService(ref);
	}
	
	public static List<VortoRepositoryContent> getContentForInfoModel(VortoRepository repository, String name, String namespace, String version) throws ModelAccessException {
		ModelId modelId = new ModelId(ModelType.InformationModel, name, namespace, version);
		return getContent(repository, modelId);
	}
	
	/**
	 * Returns a new list with the model and every model it references, directly or through other
	 * models.
	 */
	public static List<VortoRepositoryContent> getContent(VortoRepository repository, ModelId modelId) throws ModelAccessException {
		
		List<VortoRepositoryContent> models = new ArrayList<VortoRepositoryContent>();
		
		addContentWithDependencies(repository, modelId, models);
		
		return models;
	}
	
	public static void addContentWithDependencies(VortoRepository repository, ModelId modelId, List<VortoRepositoryContent> models) throws ModelAccessException {
		try {
			// The description is requested even for an id already in the list; the duplicate check
			// then skips the download and the recursion, which also ends cycles of references.
			ModelResource resource = repository.getModelResource(modelId);

			if (!exists(modelId, models)) {

				logger.log(LogService.LOG_INFO, "downloading " + modelId.getName());
				byte[] content = repository.downloadModelContent(modelId);
				VortoRepositoryContent model = new VortoRepositoryContent(resource, content);
				models.add(model);

				for (ModelId referencedModelId : model.getResource().getReferences()) {
					addContentWithDependencies(repository, referencedModelId, models);
				}
			}
		} catch (IOException e) {
			throw new ModelAccessException(e);
		}
	}
	
	/**
	 * Compares name, namespace and version only, not the model type, so an id built with a null
	 * type still matches a stored one.
	 */
	private static boolean exists(ModelId modelId, List<VortoRepositoryContent> models) {
		for (VortoRepositoryContent model : models) {
			ModelId otherModelId = model.getResource().getId();
			if (modelId.getName().equals(otherModelId.getName()) && modelId.getNamespace().equals(otherModelId.getNamespace()) && modelId.getVersion().equals(otherModelId.getVersion())) {
				return true;
			}
		}
		return false;
	}

	private final ModelResource resource;
	private final byte[] content;

	public VortoRepositoryContent(ModelResource resource, byte[] content) {
		super();
		this.resource = resource;
		this.content = content;
	}

	public ModelResource getResource() {
		return resource;
	}
	
	/**
	 * Each call wraps the same bytes in a fresh stream, so the content can be read more than once.
	 */
	public BufferedInputStream getStreamedContent() {
		return new BufferedInputStream(new ByteArrayInputStream(this.content));
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Model for ").append(this.resource.getDisplayName()).toString();
	}
}
