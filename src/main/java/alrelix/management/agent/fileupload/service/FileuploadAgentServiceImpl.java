/*
 * Reads and rewrites a beans XML file that configures file upload. The file has one bean of class
 * Constants.FILE_UPLOAD_BEAN_CLASS, which holds a globalPolicy reference and a map of entries,
 * plus beans of FILE_UPLOAD_POLICY_CLASS whose property elements carry the policy settings.
 * retrieveFileuploadInfo turns the file into the upload bean's name and globalPolicy plus a list
 * of policy maps. saveFileuploadInfo parses the file, applies a new globalPolicy and a list of
 * policies tagged insert, update or delete, then writes the whole document back to the same file.
 * Each call parses its own Document, so no state is kept between requests, and failures inside the
 * parse-and-write block are wrapped in DevonException.
 */
package alrelix.management.agent.fileupload.service;

import alrelix.exception.DevonException;
import alrelix.management.agent.common.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * AgentController의 업무로직을 처리하는 ServiceImpl.
 *
 */
@Service("fileuploadAgentService")
public class FileuploadAgentServiceImpl implements FileuploadAgentService {
 	
	/**
	 * 파일업로드 정보를 리턴한다.
	 *
	 * @param context
	 * @param configFilePath
	 * @return
	 */
	@Override
	public HashMap<String,Object> retrieveFileuploadInfo(WebApplicationContext context, String configFilePath){
		// configFilePath is resolved through the context and read with getFile, so it must map to
		// a file on disk.
		Resource resource = context.getResource(configFilePath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		HashMap<String,Object> fileuploadInfo = new HashMap<String,Object>();
		HashMap<String,Object> beanInfo = new HashMap<String,Object>();
		List<HashMap<String,Object>> beanList = new ArrayList<HashMap<String,Object>>();
		List<HashMap<String,Object>> policyList = new ArrayList<HashMap<String,Object>>();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			beanInfo = retrieveBeanInfo(doc);
			policyList = retrievePolicyList(doc);
			
		} catch (Exception e) {
			// Any error here, checked or unchecked, is rethrown as DevonException, so the caller
			// never gets a partial result.
			throw new DevonException(e);
		}
		
		// The bean info goes into a one-element list under beanList even when it is empty because
		// no upload bean was found, e.g. {beanList:[{beanName:fu, globalPolicy:p1}],
		// policyList:[{policyName:p1, ...}]}.
		beanList.add(beanInfo);
		fileuploadInfo.put("beanList",beanList);
		fileuploadInfo.put("policyList",policyList);
		return fileuploadInfo;
	}
	
	/**
	 * 파일업로드의 빈정보를 추출한다.
	 *
	 * @param doc
	 * @return
	 */
	private HashMap<String,Object> retrieveBeanInfo(Document doc){
		// The result holds beanName, plus globalPolicy taken from the ref attribute when the
		// upload bean has such a property; with no upload bean the map stays empty.
		HashMap<String,Object> beanInfo = new HashMap<String,Object>(); 
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		for(int inx = 0; inx < beanList.getLength(); inx++){
			Element beanElement = (Element) beanList.item(inx);

			if(beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_BEAN_CLASS)){
				targetElement =  beanElement;
				break;
			}
		}
		
		if(targetElement != null){
			beanInfo.put("beanName", targetElement.getAttribute("id"));
			// Searches all descendant property elements and returns at the first globalPolicy
			// match, so any later one is ignored.
			NodeList propertyList = targetElement.getElementsByTagName("property");
			
			for(int iny = 0; iny < propertyList.getLength(); iny++){
				Element property = (Element) propertyList.item(iny);
				if(property.getAttribute("name").equals("globalPolicy")){
					beanInfo.put("globalPolicy", property.getAttribute("ref"));
					return beanInfo;
				}
			}
		}
		return beanInfo;
	}
	
	/**
	 * 파일업로드 정책정보를 추출한다.
	 *
	 * @param doc
	 * @return
	 */
	private List<HashMap<String,Object>> retrievePolicyList(Document doc){
		List<HashMap<String,Object>> policyList = new ArrayList<HashMap<String,Object>>();
		NodeList beanList = doc.getElementsByTagName("bean");
		for(int inx = 0; inx < beanList.getLength(); inx++){
			Element beanElement = (Element) beanList.item(inx);

			// Every policy-class bean, in document order, becomes one map, so the list keeps the
			// file's order.
			if(beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_POLICY_CLASS)){
				HashMap<String,Object> policy = new HashMap<String,Object>();
				
				policy.put("policyName", beanElement.getAttribute("id")); 
				NodeList propertyList = beanElement.getElementsByTagName("property");
				
				for(int iny = 0; iny < propertyList.getLength(); iny++){
					Element property = (Element) propertyList.item(iny);
					// Each property is copied as its name mapped to its value attribute; a
					// property without a value attribute comes out empty, a repeated name keeps
					// the last value, and a property named policyName would replace the id stored
					// above.
					policy.put(property.getAttribute("name"), property.getAttribute("value")); 
				}
				
				policyList.add(policy);
			}
		}
		

		return policyList;
	}
	
	/**
	 * 파일업로드 정보를 저장한다.
	 *
	 * @param context
	 * @param serverInfo
	 * @return
	 */
	@Override
	public HashMap<String,Object> saveFileuploadInfo(WebApplicationContext context,
			Map<String, Object> serverInfo) {
		HashMap<String,Object> resultInfo = new HashMap<String,Object>();
		
		// Expects configFilePath plus fileuploadInfo, which holds beanInfo (read for globalPolicy)
		// and policyList; the key read is beanInfo, not the beanList that retrieveFileuploadInfo
		// returns.
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		
		HashMap<String,Object> fileuploadInfo = (HashMap<String,Object>) serverInfo.get("fileuploadInfo");
		HashMap<String,Object> beanInfo = (HashMap<String,Object>) fileuploadInfo.get("beanInfo");
		List<HashMap<String,Object>> policyList = (List<HashMap<String,Object>>) fileuploadInfo.get("policyList");

		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());
			
			// A null beanInfo leaves globalPolicy unchanged; policyList must be present, and an
			// empty list skips all policy changes.
			if(beanInfo != null){
				updateBeanInfo(doc,beanInfo);
			}
			
			if(policyList.size() > 0){
				updatePolicyList(doc,policyList);
			}
			
			// The file is written only after every change has been applied in memory; the whole
			// document then replaces the file's content, indented.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			StreamResult output = new StreamResult(resource.getFile());
			transformer.transform(source, output);
		} catch (Exception e) {
			throw new DevonException(e);
		}
		resultInfo.put("result", Constants.RESULT_SUCCESS);
		
		return resultInfo;
	}
	
	/**
	 * 파일업로드 빈정보를 업데이트한다.
	 *
	 * @param doc
	 * @param beanInfo
	 */
	private void updateBeanInfo(Document doc,HashMap<String,Object> beanInfo){
		// Only the ref of the first globalPolicy property under the first upload bean is changed;
		// if either is absent, the document stays as it was.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		for(int inx = 0; inx < beanList.getLength(); inx++){
			Element beanElement = (Element) beanList.item(inx);
			
			if(beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_BEAN_CLASS)){
				targetElement =  beanElement;
				break;
			}
		}
		
		if(targetElement != null){
			NodeList propertyList = targetElement.getElementsByTagName("property");
			
			for(int iny = 0; iny < propertyList.getLength(); iny++){
				Element property = (Element) propertyList.item(iny);
				if(property.getAttribute("name").equals("globalPolicy")){
					property.setAttribute("ref", beanInfo.get("globalPolicy").toString());
					break;
				}
			}
		}
	}
	
	/**
	 * 파일업로드 정책을 업데이트한다.
	 *
	 * @param doc
	 * @param policyList
	 */
	private void updatePolicyList(Document doc,List<HashMap<String,Object>> policyList){
		//root 위치의 노드 선택
		Element rootNode = doc.getDocumentElement();
		
		// Policies are applied in list order by their state value, and other state values are
		// skipped. state is removed from the caller's map first so that createPolicyNode does not
		// write it out as a property.
		for(int inx = 0; inx < policyList.size(); inx++){
			HashMap<String,Object> policy = policyList.get(inx);
			
			if(policy.get("state").toString().equals(Constants.RUI_STATE_INSERT)){
				policy.remove("state");
				createPolicyNode(doc,rootNode,policy);					
			}else if(policy.get("state").toString().equals(Constants.RUI_STATE_UPDATE)){
				policy.remove("state");
				updatePolicyNode(doc,policy);
			}else if(policy.get("state").toString().equals(Constants.RUI_STATE_DELETE)){
				policy.remove("state");
				deletePolicyNode(doc,rootNode,policy);
			}
		}
		
	}
	
	/**
	 * 파일업로드정책 노드를 삭제한다.
	 *
	 * @param doc
	 * @param rootNode
	 * @param policy
	 */
	private void deletePolicyNode(Document doc, Element rootNode,
			HashMap<String, Object> policy) {
		// Deletion relies on the upload bean being present. The policy bean must be a direct child
		// of the root, as createPolicyNode places it, because removeChild only detaches direct
		// children.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		for(int inx = 0; inx < beanList.getLength(); inx++){
			Element beanElement = (Element) beanList.item(inx);

			if(beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_BEAN_CLASS)){
				targetElement =  beanElement;
				break;
			}
		}
		
		Element mapElement = (Element) targetElement.getElementsByTagName("map").item(0);
		// Entries are matched by value-ref against policyName, so the policy is unlinked from the
		// upload bean's map before the bean itself is removed.
		NodeList entryList =  targetElement.getElementsByTagName("entry");
		for(int iny = 0; iny < entryList.getLength(); iny++){
			Element entry = (Element) entryList.item(iny);
			if(entry.getAttribute("value-ref").equals(policy.get("policyName").toString())){
				mapElement.removeChild(entry);
				mapElement.normalize();
			}
		}
		
		Element policyElement = null;
		Element beanElement = null;
		// The beanList from the start is reused; it is a live list, but no bean has been removed
		// yet, so its indexes still line up.
		for(int inx = 0; inx < beanList.getLength(); inx++){
			beanElement = (Element) beanList.item(inx);
			if(beanElement.getAttribute("id").equals(policy.get("policyName").toString())){
				policyElement = beanElement;
				break;
			}
		}
		
		rootNode.removeChild(policyElement);
		rootNode.normalize();
	}
	
	/**
	 * 파일업로드정책을 업데이트한다.
	 *
	 * @param doc
	 * @param policy
	 */
	private void  updatePolicyNode(Document doc, HashMap<String, Object> policy) 
	{
		// The policy bean is the one whose id equals policyName, and only that bean is changed.
		NodeList beanList = doc.getElementsByTagName("bean");
		
		Element policyElement = null;
		
		Element beanElement = null;
		for(int inx = 0; inx < beanList.getLength(); inx++){
			beanElement = (Element) beanList.item(inx);
			if(beanElement.getAttribute("id").equals(policy.get("policyName").toString())){
				policyElement = beanElement;
				break;
			}
		}
		
		// 정책명은 업데이트하지 않는다.
		policy.remove("policyName");
		
		// propertyList is a live list of all property descendants, so properties appended below
		// are visible when later keys are checked.
		NodeList propertyList = policyElement.getElementsByTagName("property");
		Iterator<String>  iterator = policy.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			// Each remaining key is either written or removed. A non-null, non-blank value sets
			// the matching property's value or appends a new property, while a null or blank value
			// deletes the property. For example, {policyName:p1, maxSize:10, ext:""} sets or
			// creates maxSize=10 on bean p1 and drops its ext property.
			if(!(policy.get(key) == null) && (!"".equals(policy.get(key).toString()))){
			
				boolean propertyNotExist = true;
				for(int iny = 0; iny < propertyList.getLength(); iny++){
					Element property = (Element) propertyList.item(iny);
					if(key.equals(property.getAttribute("name"))){
						propertyNotExist = false;
						property.setAttribute("value",policy.get(key).toString());
						break;
					}
				}
				
				// 노드가 없으면 생성한다. 
				if(propertyNotExist){
					Element propertyNode = doc.createElement("property");
					Attr name = doc.createAttribute("name");
					name.setValue(key);
					propertyNode.setAttributeNode(name);
					Attr value = doc.createAttribute("value");
					value.setValue( policy.get(key).toString() );
					propertyNode.setAttributeNode(value);
					policyElement.appendChild(propertyNode);
				}
			}else{
				// 노드가 있으면 삭제한다. 
				for(int iny = 0; iny < propertyList.getLength(); iny++){
					Element property = (Element) propertyList.item(iny);
					if(key.equals(property.getAttribute("name"))){
						policyElement.removeChild(property);
						policyElement.normalize();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 파일업로드 정책을 생성한다.
	 *
	 * @param doc
	 * @param rootNode
	 * @param policy
	 */
	private void createPolicyNode(Document doc, Element rootNode, HashMap<String, Object> policy) 
	{
		
		// A new policy is registered in two places: an entry in the first map under the upload
		// bean, and a new bean appended at the end of the root.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		for(int inx = 0; inx < beanList.getLength(); inx++){
			Element beanElement = (Element) beanList.item(inx);

			if(beanElement.getAttribute("class").equals(Constants.FILE_UPLOAD_BEAN_CLASS)){
				targetElement =  beanElement;
				break;
			}
		}
		
		Element mapElement = (Element) targetElement.getElementsByTagName("map").item(0);
		
		// The entry's key and value-ref are both the policy name, and value-ref is what
		// deletePolicyNode matches when it removes the entry.
		Element entryNode = doc.createElement("entry");
		Attr entryKey = doc.createAttribute("key");
		entryKey.setValue(policy.get("policyName").toString());
		entryNode.setAttributeNode(entryKey);
		Attr valueRef = doc.createAttribute("value-ref");
		valueRef.setValue(policy.get("policyName").toString());
		entryNode.setAttributeNode(valueRef);
		mapElement.appendChild(entryNode);
		
		// policy element
		Element policyNode = doc.createElement("bean");
		// set id attribute
		Attr id = doc.createAttribute("id");
		id.setValue(policy.get("policyName").toString());
		policyNode.setAttributeNode(id);
		// set class attribute
		Attr className = doc.createAttribute("class");
		className.setValue(Constants.FILE_UPLOAD_POLICY_CLASS);
		policyNode.setAttributeNode(className);
		
		// policyName is removed here so it serves as the bean id rather than a property, and null
		// or blank values get no property. For example, {policyName:p2, maxSize:10, ext:""} gives
		// an entry for p2 and a bean p2 with only a maxSize property.
		policy.remove("policyName");
		Iterator<String>  iterator = policy.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(!(policy.get(key) == null) && (!"".equals(policy.get(key).toString()))){
				// property elements
				Element property = doc.createElement("property");
				// set name attribute
				Attr name = doc.createAttribute("name");
				name.setValue(key);
				property.setAttributeNode(name);
				// set value attribute
				Attr value = doc.createAttribute("value");
				value.setValue(policy.get(key).toString());
				property.setAttributeNode(value);
				
				// add property elements to policy element
				policyNode.appendChild(property);
			}
		}
		
		// The bean is appended as a direct child of the root, which deletePolicyNode depends on
		// when it later removes it.
		rootNode.appendChild(policyNode);
	}

}
