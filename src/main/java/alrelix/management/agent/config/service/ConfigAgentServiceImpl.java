/*
 * Reads a Spring XML bean-definition file through the web application context and finds the beans
 * whose class equals the properties, XML or composite configuration-service constant. From each
 * bean it takes the file locations in its value elements and the key/value pairs in its entry
 * elements. retrieveConfiguration turns these into lists of maps for a client. saveConfiguration
 * takes edited lists back, checks and writes the listed files, edits the entries in the DOM and
 * writes the whole document over the bean file. prepareConfiguration, refreshConfiguration and
 * rollbackConfiguration each parse the file again and pass every matching bean id to the injected
 * BeanRefreshManager. Each of the five public methods calls disableExternalEntities on its parser
 * factory before parsing.
 */
package alrelix.management.agent.config.service;

import alrelix.exception.DevonException;
import alrelix.management.agent.common.Constants;
import alrelix.refresh.BeanRefreshManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service("configAgentService")
public class ConfigAgentServiceImpl implements ConfigAgentService{

	/**
	 * Receives the bean ids for the prepare, confirm and rollback steps; Spring injects it, so the
	 * class must be obtained as a Spring bean for this field to be set.
	 */
	@Autowired
	private BeanRefreshManager beanRefreshManager;
	
	@Override
	public HashMap<String, Object> retrieveConfiguration(WebApplicationContext context, String configPath) {
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		HashMap<String, Object> configInfo = new HashMap<String, Object>();
		Map<String, Object> propertiesConfig = new HashMap<String, Object>();
		Map<String, Object> xmlConfig = new HashMap<String, Object>();
		Map<String, Object> compositeConfig = new HashMap<String, Object>();
		List<HashMap<String, Object>> beanList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String, Object>> propertiesFileList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String, Object>> xmlFileList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String, Object>> compositeFileList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String, Object>> propertiesMapList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String, Object>> xmlMapList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String, Object>> compositeMapList = new ArrayList<HashMap<String,Object>>();
		try {
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getFile only works when configPath resolves to a file on the filesystem; otherwise
			// it throws, and the method fails with DevonException.
			doc = builder.parse(resource.getFile());
			propertiesConfig = retrieveBean(doc,Constants.PROPERTIES_CONFIG_SERVICE);
			if(propertiesConfig.get(Constants.ELEMENT) != null){
				HashMap<String, Object> propertiesBean = new HashMap<String, Object>();
				// For a matched bean, BEAN_NAME holds the id attribute, which is an empty string
				// rather than null when absent, so toString is safe here.
				propertiesBean.put(Constants.BEAN_NAME, propertiesConfig.get(Constants.BEAN_NAME).toString());
				propertiesBean.put("beanType", Constants.BEAN_PROPERTY);
				beanList.add(propertiesBean);
				propertiesFileList = retrievePropsList((Element)propertiesConfig.get(Constants.ELEMENT), context);
				propertiesMapList = retrievePropertiesMapList((Element)propertiesConfig.get(Constants.ELEMENT));
			}
			xmlConfig = retrieveBean(doc,Constants.XML_CONFIG_SERVICE);
			if(xmlConfig.get(Constants.ELEMENT) != null){
				HashMap<String, Object> xmlBean = new HashMap<String, Object>();
				xmlBean.put(Constants.BEAN_NAME, xmlConfig.get(Constants.BEAN_NAME).toString());
				xmlBean.put("beanType", Constants.BEAN_XML);
				beanList.add(xmlBean);
				xmlFileList = retrievePropsList((Element)xmlConfig.get(Constants.ELEMENT), context);
				xmlMapList = retrievePropertiesMapList((Element)xmlConfig.get(Constants.ELEMENT));
			}
			compositeConfig = retrieveBean(doc,Constants.COMPOSITE_CONFIG_SERVICE);
			if(compositeConfig.get(Constants.ELEMENT) != null){
				HashMap<String, Object> compositeBean = new HashMap<String, Object>();
				compositeBean.put(Constants.BEAN_NAME, compositeConfig.get(Constants.BEAN_NAME).toString());
				compositeBean.put("beanType", Constants.BEAN_COMPOSITE);
				beanList.add(compositeBean);
				compositeFileList = retrievePropsList((Element)compositeConfig.get(Constants.ELEMENT), context);
				compositeMapList = retrievePropertiesMapList((Element)compositeConfig.get(Constants.ELEMENT));
			}
		}
		catch(Exception e){
			// Any parse, resource or read failure is wrapped, so callers get either the complete
			// map or an exception, never a partial result.
			throw new DevonException(e);
		}
		configInfo.put("beanList", beanList);
		configInfo.put("propertiesFileList", propertiesFileList);
		configInfo.put("xmlFileList",xmlFileList);
		configInfo.put("compositeFileList",compositeFileList);
		configInfo.put("propertiesMapList", propertiesMapList);
		configInfo.put("xmlMapList", xmlMapList);
		configInfo.put("compositeMapList", compositeMapList);
		return configInfo;
	}

	@Override
	public HashMap<String, Object> saveConfiguration(WebApplicationContext context, Map<String, Object> serverInfo) {
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		Map<String, Object> configurationInfo = (HashMap<String, Object>)serverInfo.get("configurationInfo");
		List<HashMap<String, Object>> propConfigFileList = (List<HashMap<String, Object>>)configurationInfo.get("propConfigFileList");
		List<HashMap<String, Object>> xmlConfigFileList = (List<HashMap<String, Object>>)configurationInfo.get("xmlConfigFileList");
		List<HashMap<String, Object>> compositeConfigFileList = (List<HashMap<String, Object>>)configurationInfo.get("compositeConfigFileList");
		List<HashMap<String, Object>> propConfigMapList = (List<HashMap<String, Object>>)configurationInfo.get("propConfigMapList");
		List<HashMap<String, Object>> xmlConfigMapList = (List<HashMap<String, Object>>)configurationInfo.get("xmlConfigMapList");
		List<HashMap<String, Object>> compositeConfigMapList = (List<HashMap<String, Object>>)configurationInfo.get("compositeConfigMapList");
		try{
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			// All three lists are checked before any file is written, so one undeclared location
			// aborts the save with nothing changed on disk.
			verifyDeclaredConfigFiles(doc, propConfigFileList);
			verifyDeclaredConfigFiles(doc, xmlConfigFileList);
			verifyDeclaredConfigFiles(doc, compositeConfigFileList);
			// Listed files are written before the bean document. If a later step fails, these
			// files keep their new content while the bean file is not rewritten.
			updateConfigFile(context, propConfigFileList);
			updateConfigFile(context, xmlConfigFileList);
			updateConfigFile(context, compositeConfigFileList);
			
			// An empty list leaves that bean's entries untouched. A non-empty list needs the bean
			// to exist, because updatePropertiesMap uses its element directly.
			if(propConfigMapList.size() > 0){
				updatePropertiesMap(doc,Constants.PROPERTIES_CONFIG_SERVICE,propConfigMapList);
			}
			if(xmlConfigMapList.size() > 0){
				updatePropertiesMap(doc,Constants.XML_CONFIG_SERVICE,xmlConfigMapList);
			}
			
			if(compositeConfigMapList.size() > 0){
				updatePropertiesMap(doc,Constants.COMPOSITE_CONFIG_SERVICE,compositeConfigMapList);
			}
						
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			// The output target is the same file that was parsed, so the indented serialization
			// replaces the whole bean-definition file.
			StreamResult result = new StreamResult(resource.getFile());
			
			transformer.transform(source, result);
			
			resultInfo.put("result", Constants.RESULT_SUCCESS);
			return resultInfo;
		}
		catch(Exception e){
			throw new DevonException(e);
		}
	}

	// Keeps the parser from resolving external entities while reading the config file.
	private void disableExternalEntities(DocumentBuilderFactory factory) throws ParserConfigurationException {
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// With expansion off, entity references stay as reference nodes instead of being replaced
		// by their replacement text.
		factory.setExpandEntityReferences(false);
	}

	// Only files whose locations are declared by the configuration beans of the document may be written.
	private void verifyDeclaredConfigFiles(Document doc, List<HashMap<String, Object>> configFileList) throws IOException {
		Set<String> locations = new HashSet<String>();
		// Locations from all three beans go into one set, so a row from any list may name a file
		// declared by any of the beans.
		String[] classNames = {Constants.PROPERTIES_CONFIG_SERVICE, Constants.XML_CONFIG_SERVICE, Constants.COMPOSITE_CONFIG_SERVICE};
		for(String className : classNames){
			Element bean = (Element)retrieveBean(doc, className).get(Constants.ELEMENT);
			if(bean != null){
				NodeList valueList = bean.getElementsByTagName("value");
				for(int inx=0 ; inx<valueList.getLength() ; inx++){
					locations.add(valueList.item(inx).getTextContent());
				}
			}
		}
		for(int inx=0 ; inx < configFileList.size() ; inx++){
			HashMap<String, Object> configFile = configFileList.get(inx);
			// A location is rebuilt the same way retrievePropsList split it. For example,
			// "classpath:conf" and "app.properties" rejoin to "classpath:conf/app.properties",
			// which must equal a value text exactly.
			String location = configFile.get("configFilePath").toString() + "/" + configFile.get("configFileName").toString();
			if(!locations.contains(location)){
				throw new IOException("Not a configured file location: " + location);
			}
		}
	}

	/**
	 * Overwrites each listed file with its propertyContent, encoded as UTF-8. The path is resolved
	 * through the context in the same form that verifyDeclaredConfigFiles checked.
	 */
	private void updateConfigFile(WebApplicationContext context, List<HashMap<String, Object>> configFileList) throws IOException {
		String configFilePathName = null;
		for(int inx=0 ; inx < configFileList.size() ; inx++){
			HashMap<String, Object> configFile = configFileList.get(inx);
			configFilePathName = configFile.get("configFilePath").toString() + "/" + configFile.get("configFileName").toString();
			Resource configFileResource = context.getResource(configFilePathName);
			File file = configFileResource.getFile();
			// This constructor creates the file or truncates an existing one. println then adds a
			// line separator after the content.
			PrintWriter writer = new PrintWriter(file.getPath(),"UTF-8");
			writer.println(configFile.get("propertyContent").toString());
			writer.close();
		}
	}

	/**
	 * Applies the client's rows, in list order, to the entry elements of the bean whose class is
	 * className. Inserts append to the map element. Updates and deletes match entries by beforeKey
	 * against the key attribute.
	 */
	private void updatePropertiesMap(Document doc, String className, List<HashMap<String, Object>> propertiesMapList) {
		Map<String, Object> beanInfo = retrieveBean(doc, className);
		Element beanElement = (Element)beanInfo.get(Constants.ELEMENT);
		NodeList entryList = beanElement.getElementsByTagName("entry");
		Element propertiesMapNode = null;
		Element map = null;
		Element entry = null;
		// node개수가 1개 이상이면 property, map, entry가 이미 생성되어 있는 상태입니다.
		if(entryList.getLength() >= 1){
			NodeList propertyList = beanElement.getElementsByTagName("property");
			Element property = null;
			for(int inx=0; inx<propertyList.getLength(); inx++){
				property = (Element)propertyList.item(inx);
				if(property.getAttribute("name").equals("propertiesMap")){
					propertiesMapNode = property;
					break;
				}
			}
			// The map is taken as the parent of the first entry, so the bean's entries are assumed
			// to share one map element.
			map = (Element)entryList.item(0).getParentNode();
		}
		else{
			// property 노드를 생성합니다.
			propertiesMapNode = doc.createElement("property");
			Attr name = doc.createAttribute("name");
			name.setValue("propertiesMap");
			propertiesMapNode.setAttributeNode(name);
			beanElement.appendChild(propertiesMapNode);
			// map 노드를 생성합니다.
			map = doc.createElement("map");
			propertiesMapNode.appendChild(map);
		}
		// A row whose state matches none of the three constants is skipped without error.
		for(int inx=0 ; inx < propertiesMapList.size() ; inx++){
			HashMap<String, Object> propertiesMap = propertiesMapList.get(inx);
			if(propertiesMap.get("state").toString().equals(Constants.RUI_STATE_INSERT)){
				//  insert인 경우 새로운 entry를 만듭니다.
				Element newEntry = doc.createElement("entry");
				Attr attrKey = doc.createAttribute("key");
				attrKey.setValue(propertiesMap.get("propertyKey").toString());
				newEntry.setAttributeNode(attrKey);
				Attr attrValue = doc.createAttribute("value");
				attrValue.setValue(propertiesMap.get("propertyValue").toString());
				newEntry.setAttributeNode(attrValue);
				map.appendChild(newEntry);
			}
			else if(propertiesMap.get("state").toString().equals(Constants.RUI_STATE_UPDATE)){
				//  update인 경우 beforeKey를 기준으로 각각의 entry를 찾아 각각을 수정합니다.
				for(int iny=0; iny<entryList.getLength() ; iny++){
					entry = (Element)entryList.item(iny);
					// Every entry whose key equals beforeKey is changed, not just the first. For
					// example, beforeKey "a" with propertyKey "b" and value "2" turns key="a" into
					// key="b" value="2".
					if(propertiesMap.get("beforeKey").toString().equals(entry.getAttribute("key"))){
						entry.setAttribute("key", propertiesMap.get("propertyKey").toString());
						entry.setAttribute("value", propertiesMap.get("propertyValue").toString());
					}
				}
			}
			else if(propertiesMap.get("state").toString().equals(Constants.RUI_STATE_DELETE)){
				//  delete인 경우 beforeKey를 기준으로 각각의 entry를 찾아 삭제합니다.
				for(int iny=0; iny<entryList.getLength() ; iny++){
					entry = (Element)entryList.item(iny);
					if(propertiesMap.get("beforeKey").toString().equals(entry.getAttribute("key"))){
						map.removeChild(entry);
						map.normalize();
					}
				}
			}
		}
		// 모든 변경을 반영한 뒤 map안에 entry가 없으면 map 노드와 propertiesMap을 함께 삭제합니다.
		if(map.getElementsByTagName("entry").getLength() == 0){
			propertiesMapNode.removeChild(map);
			propertiesMapNode.normalize();
			beanElement.removeChild(propertiesMapNode);
			beanElement.normalize();
		}
	}
	
	/**
	 * Searches bean elements in document order at any depth and stops at the first whose class
	 * attribute equals className exactly. When none matches, both ELEMENT and BEAN_NAME are null,
	 * so callers test ELEMENT for presence.
	 */
	private Map<String, Object> retrieveBean(Document doc, String className) {
		Element root = doc.getDocumentElement();
		// retrieve Root Element : beans
		NodeList beanList = root.getElementsByTagName("bean");
		Element targetElement = null;
		for(int inx=0 ; inx < beanList.getLength() ; inx++){
			Element bean = (Element)beanList.item(inx);
			String attributeValue = bean.getAttribute("class");
			if(attributeValue.equals(className)){
				targetElement = bean;
				break;
			}
		}
		Map<String, Object> beanInfo = new HashMap<String, Object>();
		beanInfo.put(Constants.ELEMENT, targetElement);
		if(targetElement != null){
			beanInfo.put(Constants.BEAN_NAME, targetElement.getAttribute("id"));
		}
		else{
			beanInfo.put(Constants.BEAN_NAME, null);
		}
		return beanInfo;
	}

	/**
	 * Builds one row per value element under the bean. Each row holds the location split at its
	 * last slash and the resource's text read as UTF-8.
	 */
	private List<HashMap<String,Object>> retrievePropsList(Element targetElement, WebApplicationContext context) throws IOException {
		List<HashMap<String, Object>> configFileList = new ArrayList<HashMap<String,Object>>();
		NodeList valueList = targetElement.getElementsByTagName("value");
		String location = null;
		for(int inx=0 ; inx<valueList.getLength() ; inx++){
			Node value = valueList.item(inx);
			location = value.getTextContent();
			HashMap<String, Object> configFileInfo = new HashMap<String, Object>();
			// For example, "/WEB-INF/conf/a.properties" gives path "/WEB-INF/conf" and name
			// "a.properties". Text with no slash gives path "", because Math.max turns -1 into 0,
			// and the whole text as the name, because -1 + 1 is 0.
			configFileInfo.put("configFilePath", location.substring(0, Math.max(location.lastIndexOf("/"), 0)));
			configFileInfo.put("configFileName", location.substring(location.lastIndexOf("/")+1));
			Resource resource = context.getResource(location);
			InputStream is = resource.getInputStream();
			// The location is resolved through the context, the same way updateConfigFile later
			// resolves the rejoined path for writing.
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String output = "";
		    String line;
		    while ((line = br.readLine()) != null) {
		       // Each line gets "\n" appended, so the content ends with a newline even if the
		       // file's last line had none.
		       output += line + "\n";
		    }
		    configFileInfo.put("propertyContent", output);
		    br.close();
			configFileList.add(configFileInfo);
		}
		return configFileList;
	}

	/**
	 * Each entry becomes a row whose beforeKey and propertyKey both start as the current key. A
	 * client that renames a key changes only propertyKey, and saveConfiguration finds the entry
	 * again by beforeKey. Missing attributes come back as empty strings.
	 */
	private List<HashMap<String,Object>> retrievePropertiesMapList(Element targetElement) {
		List<HashMap<String, Object>> propertiesMapList = new ArrayList<HashMap<String,Object>>();
		NodeList entryList = targetElement.getElementsByTagName("entry");
		for(int inx=0; inx<entryList.getLength() ; inx++){
			Element entry = (Element)entryList.item(inx);
			HashMap<String, Object> propertiesMap = new HashMap<String, Object>();
			propertiesMap.put("beforeKey", entry.getAttribute("key"));
			propertiesMap.put("propertyKey", entry.getAttribute("key"));
			propertiesMap.put("propertyValue", entry.getAttribute("value"));
			propertiesMapList.add(propertiesMap);
		}
		return propertiesMapList;
	}


	@Override
	public HashMap<String, Object> refreshConfiguration(WebApplicationContext context, Map<String, Object> serverInfo) {
		HashMap<String, Object> resultInfo = new HashMap<String,Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try{
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			// Unlike retrieveBean, this loop takes every matching bean rather than the first per
			// class, so two beans of one class both get the call.
			NodeList nodeList = doc.getElementsByTagName("bean");
			int nodeListLength = nodeList.getLength();
			for(int inx=0; inx<nodeListLength ; inx++){
				Element beanElement = (Element)nodeList.item(inx);
				if(beanElement.getAttribute("class").equals(Constants.PROPERTIES_CONFIG_SERVICE)
						||beanElement.getAttribute("class").equals(Constants.XML_CONFIG_SERVICE)
						||beanElement.getAttribute("class").equals(Constants.COMPOSITE_CONFIG_SERVICE)){
					beanRefreshManager.confirmRefresh(beanElement.getAttribute("id"));
				}
			}
			resultInfo.put("result", Constants.RESULT_SUCCESS);
			return resultInfo;
		}
		catch(Exception e){
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
		return resultInfo;
	}


	@Override
	public HashMap<String, Object> prepareConfiguration(WebApplicationContext context, Map<String, Object> serverInfo) {
		HashMap<String, Object> resultInfo = new HashMap<String,Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try{
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			NodeList nodeList = doc.getElementsByTagName("bean");
			int nodeListLength = nodeList.getLength();
			for(int inx=0; inx<nodeListLength ; inx++){
				Element beanElement = (Element)nodeList.item(inx);
				if(beanElement.getAttribute("class").equals(Constants.PROPERTIES_CONFIG_SERVICE)
						||beanElement.getAttribute("class").equals(Constants.XML_CONFIG_SERVICE)
						||beanElement.getAttribute("class").equals(Constants.COMPOSITE_CONFIG_SERVICE)){
					beanRefreshManager.prepareRefresh(beanElement.getAttribute("id"), configPath);
				}
			}
			resultInfo.put("result", Constants.RESULT_SUCCESS);
			return resultInfo;
		}
		catch(Exception e){
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
		return resultInfo;
	}


	@Override
	public HashMap<String, Object> rollbackConfiguration(WebApplicationContext context, Map<String, Object> serverInfo) {
		HashMap<String, Object> resultInfo = new HashMap<String,Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		try{
			disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			NodeList nodeList = doc.getElementsByTagName("bean");
			int nodeListLength = nodeList.getLength();
			for(int inx=0; inx<nodeListLength ; inx++){
				Element beanElement = (Element)nodeList.item(inx);
				if(beanElement.getAttribute("class").equals(Constants.PROPERTIES_CONFIG_SERVICE)
						||beanElement.getAttribute("class").equals(Constants.XML_CONFIG_SERVICE)
						||beanElement.getAttribute("class").equals(Constants.COMPOSITE_CONFIG_SERVICE)){
					beanRefreshManager.rollback(beanElement.getAttribute("id"));
				}
			}
			resultInfo.put("result", Constants.RESULT_SUCCESS);
			return resultInfo;
		}
		catch(Exception e){
			resultInfo.put("result", Constants.RESULT_FAIL);
			resultInfo.put("errMsg", e.toString());
		}
		return resultInfo;
	}
}
