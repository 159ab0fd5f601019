/*
 * Exposes JSON POST endpoints that read and save a file-upload XML bean configuration and drive a
 * bean refresh for it. Read and save pass the request's web application context to
 * FileuploadAgentService, together with the configFilePath from the body (or the whole body, for
 * save). Each refresh endpoint parses that XML and uses retrieveRefreshBeanName to find the id of
 * the bean whose class is Constants.FILE_UPLOAD_BEAN_CLASS. It then calls BeanRefreshManager:
 * apply runs prepareRefresh then confirmRefresh in one request, while prepare, refresh and
 * rollback each run a single step so a caller can split them. Parse, configuration and lookup
 * failures come back as a RESULT_FAIL map with errMsg instead of an exception.
 */
package alrelix.management.agent.fileupload.controller;

import alrelix.management.agent.common.Constants;
import alrelix.management.agent.fileupload.service.FileuploadAgentService;
import alrelix.refresh.BeanRefreshManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * 파일업로드 설정 정보를 관리하는 Fileupload Agent Controller.
 *
 */
@Controller
public class FileuploadAgentController {
	
    /**
     * Reads and writes the XML configuration for the two non-refresh endpoints.
     */
    @Autowired
    private FileuploadAgentService fileuploadAgentService;
    
    /**
     * Receives the bean id, and for the prepare step also the config path, for the refresh
     * endpoints.
     */
    @Autowired
    private BeanRefreshManager beanRefreshManager;
    
    /**
     * Used in every endpoint to look up the WebApplicationContext that resolves configFilePath
     * into a Resource.
     */
    @Autowired
    private ServletRequest servletRequest;
        
    /**
     * 파일업로드 정보를 리턴한다.
     *
     * @param serverInfo
     * @return
     */
    @RequestMapping(value="/rest/configuration/retrieveFileuploadInfo.do", method=RequestMethod.POST,consumes="application/json")
    public @ResponseBody Map<String,Object> retrieveFileuploadInfo(@RequestBody Map<String,Object> serverInfo){
    	// The body must carry configFilePath, which the service resolves through this context; the
    	// service's map is returned as the JSON reply.
    	WebApplicationContext context = RequestContextUtils.getWebApplicationContext(servletRequest);
    	HashMap<String,Object> result = fileuploadAgentService.retrieveFileuploadInfo(context, serverInfo.get("configFilePath").toString());
    	return result;
    }
    
    /**
     * 파일업로드 정보를 저장한다.
     *
     * @param serverInfo
     */
    @RequestMapping(value="/rest/configuration/saveFileuploadInfo.do", method=RequestMethod.POST,consumes="application/json")
    public @ResponseBody Map<String,Object> saveFileuploadInfo(@RequestBody Map<String,Object> serverInfo){
    	WebApplicationContext context = RequestContextUtils.getWebApplicationContext(servletRequest);
    	// The whole body is passed on, so it must hold configFilePath and a fileuploadInfo map in
    	// the shape the service reads.
    	HashMap<String,Object> result = fileuploadAgentService.saveFileuploadInfo(context, serverInfo);
    	return result;
    }
    
    /**
     * 파일업로드 정보를 동적으로 반영한다.
     *
     * @param serverInfo
     */
    @RequestMapping(value="/rest/configuration/applyFileupload.do", method=RequestMethod.POST,consumes="application/json")
    public @ResponseBody Map<String,Object> applyFileupload(@RequestBody Map<String,Object> serverInfo){
    	WebApplicationContext context = RequestContextUtils.getWebApplicationContext(servletRequest);
    	HashMap<String,Object> resultInfo = new HashMap<String,Object>();
    	String configPath = serverInfo.get("configFilePath").toString();
		// The context's resource-loading rules decide where the path points, and getFile below
		// needs the resource to be backed by a file on disk.
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			// Turning off external general and parameter entities stops the parser from pulling in
			// content referenced outside the file; the features are set before newDocumentBuilder
			// so the builder uses them.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			// Both steps use the same bean id read from the freshly parsed file; prepareRefresh
			// also gets the path, and confirmRefresh follows in the same request.
			beanRefreshManager.prepareRefresh(retrieveRefreshBeanName(doc), configPath);
			beanRefreshManager.confirmRefresh(retrieveRefreshBeanName(doc));
			resultInfo.put("result", Constants.RESULT_SUCCESS);
		} catch (ParserConfigurationException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (SAXException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (IOException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
    	
    	return resultInfo;
    }
    
    /**
     * Refresh를 수행하기 위한 준비를 한다.
     *
     * @param serverInfo
     */
    @RequestMapping(value="/rest/configuration/prepareFileupload.do", method=RequestMethod.POST,consumes="application/json")
    public @ResponseBody Map<String,Object> prepareFileupload(@RequestBody Map<String,Object> serverInfo){
    	WebApplicationContext context = RequestContextUtils.getWebApplicationContext(servletRequest);
    	HashMap<String,Object> resultInfo = new HashMap<String,Object>();
    	String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			// Only the prepare step runs here; refreshFileupload calls confirmRefresh and
			// rollbackFileupload calls rollback for the same bean id.
			beanRefreshManager.prepareRefresh(retrieveRefreshBeanName(doc), configPath);
			resultInfo.put("result", Constants.RESULT_SUCCESS);
		} catch (ParserConfigurationException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (SAXException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (IOException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
    	
    	return resultInfo;
    }
    
    /**
     * 파일업로드정보를 동적으로 반영한다.
     *
     * @param serverInfo
     */
    @RequestMapping(value="/rest/configuration/refreshFileupload.do", method=RequestMethod.POST,consumes="application/json")
    public @ResponseBody Map<String,Object> refreshFileupload(@RequestBody Map<String,Object> serverInfo){
    	WebApplicationContext context = RequestContextUtils.getWebApplicationContext(servletRequest);
    	HashMap<String,Object> resultInfo = new HashMap<String,Object>();
    	String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			// The file is parsed again here, so the bean id comes from the file's current content,
			// not from what prepareFileupload read.
			beanRefreshManager.confirmRefresh(retrieveRefreshBeanName(doc));
			resultInfo.put("result", Constants.RESULT_SUCCESS);
		} catch (ParserConfigurationException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (SAXException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (IOException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
    	
    	return resultInfo;
    }
    
    /**
     * 파일업로드정보 반영을 중단한다.
     *
     * @param serverInfo
     */
    @RequestMapping(value="/rest/configuration/rollbackFileupload.do", method=RequestMethod.POST,consumes="application/json")
    public @ResponseBody Map<String,Object> rollbackFileupload(@RequestBody Map<String,Object> serverInfo){
    	WebApplicationContext context = RequestContextUtils.getWebApplicationContext(servletRequest);
    	HashMap<String,Object> resultInfo = new HashMap<String,Object>();
    	String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			// Rollback is keyed only by bean id; configPath serves just to find the file that
			// names the bean.
			beanRefreshManager.rollback(retrieveRefreshBeanName(doc));
			resultInfo.put("result", Constants.RESULT_SUCCESS);
		} catch (ParserConfigurationException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (SAXException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		} catch (IOException e) {
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
    	
    	return resultInfo;
    }
    
    /**
     * RefreshBean으로 설정된 파일업로드 빈의 이름을 추출한다.
     *
     * @param doc
     * @return
     */
    private String retrieveRefreshBeanName(Document doc) throws IOException{
		// getElementsByTagName returns all descendants in document order, so the first matching
		// bean anywhere in the file is chosen, nested ones included.
		NodeList nodeList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		for(int inx = 0; inx < nodeList.getLength(); inx++){
			Element beanElement = (Element) nodeList.item(inx);

			if(beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_BEAN_CLASS)){
				targetElement = beanElement;
				break;
			}
		}
		// Without a matching bean the refresh endpoints get an IOException and report RESULT_FAIL
		// rather than calling BeanRefreshManager with no id.
		if(targetElement == null){
			throw new IOException("No file upload bean: " + Constants.FILE_UPLOAD_BEAN_CLASS);
		}
		return targetElement.getAttribute("id");
	}
	

}
