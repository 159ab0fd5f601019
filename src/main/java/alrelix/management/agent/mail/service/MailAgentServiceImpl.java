/*
 * Reads and rewrites an XML bean-definition file that configures a mail component, and drives a
 * refresh cycle for the bean it defines. retrieveMailInfo parses the file and collects three views
 * of it: the main mail bean's global policy reference, every policy bean and every template bean,
 * each flattened into name-to-value maps. saveMailInfo parses the same file, applies insert,
 * update and delete requests to policies and templates through the private node helpers, and
 * writes the DOM back over the file. prepareMail, refreshMail and rollbackMail each reparse the
 * file only to find the mail bean's id and hand it to the injected refresh manager.
 */
package alrelix.management.agent.mail.service;

import alrelix.exception.DevonException;
import alrelix.management.agent.common.Constants;
import alrelix.refresh.BeanRefreshManager;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * alrelix.management.agent.mail.service 
 *    |_ MailAgentServiceImpl.java
 * 
 * mailAgent 서비스를 구현한 클래스 
 * </pre>
 * 
 */
@Service("mailAgentService")
public class MailAgentServiceImpl implements MailAgentService {
	/**
	 * Only the three refresh-cycle methods use this manager; the read and save paths work on the
	 * file alone.
	 */
	@Autowired
	private BeanRefreshManager beanRefreshManager;
	
	/**
	 * mailAgent의 정보(globalPolicy, policy, template 등)들을 조회한다.
	 * 
	 * @param context - WebApplicationContext
	 * @param configFilePath - mail context.xml file path  
	 * @return
	 */
	@Override
	public HashMap<String, Object> retrieveMailInfo(WebApplicationContext context
			, String configFilePath) {
		// The path is resolved through the web context, and resource.getFile() later requires it
		// to map to a real file on disk, because the parser reads that file directly.
		Resource resource = context.getResource(configFilePath);
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    Document doc = null;
	    // These maps are filled only after the try block succeeds, so a returned mailInfo always
	    // carries all three keys.
	    HashMap<String, Object> mailInfo = new HashMap<String, Object>();
	    HashMap<String, Object> beanInfo = new HashMap<String, Object>();
	    List<HashMap<String, Object>> beanList = new ArrayList<HashMap<String, Object>>();
	    List<HashMap<String, Object>> policyList = new ArrayList<HashMap<String, Object>>();
	    List<HashMap<String, Object>> templateList = new ArrayList<HashMap<String, Object>>();
	    
	    try {
	    	// These two features stop the parser from resolving external general and parameter
	    	// entities declared in the file, so parsing reads only the file's own content; every
	    	// parse in this class sets the same two features first.
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	db = dbFactory.newDocumentBuilder();
	    	doc = db.parse(resource.getFile());
	    	
	    	// All three readers walk the same parsed document independently; any parse or lookup
	    	// failure is rethrown as DevonException, so callers get either the full result or an
	    	// exception, never a partial map.
	    	beanInfo = retrieveBeanInfo(doc);
	    	policyList = retrievePolicyList(doc);
	    	templateList = retrieveTemplateList(doc);
	    } catch (Exception e) {
	    	throw new DevonException(e);
	    }
	    
	    // The single bean map is wrapped in a one-element list under "beanList", whereas
	    // saveMailInfo expects it back as a plain map under "beanInfo" inside its "mailInfo"
	    // entry.
	    beanList.add(beanInfo);
	    mailInfo.put("beanList", beanList);
	    mailInfo.put("policyList", policyList);
	    mailInfo.put("templateList", templateList);
	    
		return mailInfo;
	}
	
	/**
	 *  context.xml파일의 mail bean(Constants.MAIL_BEAN_CLASS)정보를 조회한다.
	 * 
	 * @param doc - context.xml document parser
	 * @return
	 */
	private HashMap<String, Object> retrieveBeanInfo(Document doc) {
		// Finds the first bean element, anywhere in document order, whose class equals
		// Constants.MAIL_BEAN_CLASS; later matches are ignored. If none exists the returned map is
		// empty, and if the bean has no globalMailPolicy property the map holds only "beanName".
		HashMap<String, Object> beanInfo = new HashMap<String, Object>();
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		if (targetElement != null) {
			beanInfo.put("beanName", targetElement.getAttribute("id"));
			NodeList propertyList = targetElement.getElementsByTagName("property");
			
			for (int iny=0; iny<propertyList.getLength(); iny++) {
				Element property = (Element) propertyList.item(iny);
				
				if (property.getAttribute("name").equals("globalMailPolicy")) {
					// The global policy is recorded from the property's ref attribute, that is the
					// id of another bean, not from a literal value.
					beanInfo.put("globalPolicy", property.getAttribute("ref"));
					break;
				}
			}
		}
		
		return beanInfo;
	}
	
	/**
	 *  context.xml파일의 policy bean(Constants.MAIL_POLICY_CLASS)정보를 조회한다.
	 * 
	 * @param doc - context.xml document parser
	 * @return
	 */
	private List<HashMap<String, Object>> retrievePolicyList(Document doc) {
		// Each bean of class MAIL_POLICY_CLASS becomes one map: "policyName" holds its id and
		// every property element beneath it adds its name mapped to its value attribute. Example:
		// bean id "p1" with properties host="smtp" and port="25" gives {policyName=p1, host=smtp,
		// port=25}.
		List<HashMap<String, Object>> policyList = new ArrayList<HashMap<String, Object>>();
		NodeList beanList = doc.getElementsByTagName("bean");
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_POLICY_CLASS)) {
				HashMap<String, Object> policy = new HashMap<String, Object>();
				policy.put("policyName", beanElement.getAttribute("id"));
				
				NodeList propertyList = beanElement.getElementsByTagName("property");
				
				for (int iny=0; iny<propertyList.getLength(); iny++) {
					Element property = (Element) propertyList.item(iny);
					// A property carrying ref instead of value yields an empty string, because DOM
					// getAttribute returns "" for an absent attribute; a repeated name, or one
					// named "policyName", overwrites the earlier entry.
					policy.put(property.getAttribute("name"), property.getAttribute("value"));
				}
				policyList.add(policy);
			}
		}
		
		return policyList;
	}
	
	/**
	 *  context.xml파일의 template bean(Constants.TEMPLATE_POLICY_CLASS)정보를 조회한다.
	 * 
	 * @param doc - context.xml document parser
	 * @return
	 */
	private List<HashMap<String, Object>> retrieveTemplateList(Document doc) {
		// Same flattening as retrievePolicyList, but for beans of class TEMPLATE_POLICY_CLASS,
		// with the bean id stored under "templateName".
		List<HashMap<String, Object>> templateList = new ArrayList<HashMap<String, Object>>();
		NodeList beanList = doc.getElementsByTagName("bean");
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.TEMPLATE_POLICY_CLASS)) {
				HashMap<String, Object> template = new HashMap<String, Object>();
				template.put("templateName", beanElement.getAttribute("id"));
				
				NodeList propertyList = beanElement.getElementsByTagName("property");
				
				for (int iny=0; iny<propertyList.getLength(); iny++) {
					Element property = (Element) propertyList.item(iny);
					template.put(property.getAttribute("name"), property.getAttribute("value"));
				}
				templateList.add(template);
			}
		}
		
		return templateList;
	}
	
	/**
	 * mailAgent의 정보(globalPolicy, policy, template 등)들을 변경한다.
	 * 
	 * @param context - WebApplicationContext
	 * @param serverInfo - 변경할 mail 정보와 file 정보  
	 * @return
	 */
	@Override
	public HashMap<String, Object> saveMailInfo(WebApplicationContext context
			, Map<String, Object> serverInfo) {
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		
		// serverInfo must contain "configFilePath" and a "mailInfo" map carrying "beanInfo",
		// "policyList" and "templateList".
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    Document doc = null;
	    HashMap<String, Object> mailInfo = (HashMap<String, Object>) serverInfo.get("mailInfo");
	    HashMap<String, Object> beanInfo = (HashMap<String, Object>) mailInfo.get("beanInfo");
	    List<HashMap<String, Object>> policyList = (List<HashMap<String, Object>>) mailInfo.get("policyList");
	    List<HashMap<String, Object>> templateList = (List<HashMap<String, Object>>) mailInfo.get("templateList");
	    
	    try {
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	db = dbFactory.newDocumentBuilder();
	    	doc = db.parse(resource.getFile());
	    	
	    	// The mail bean update runs only when beanInfo is present, while the policy and
	    	// template lists are expected to be non-null, and empty ones are skipped. Bean changes
	    	// apply before policies, and policies before templates, all to one in-memory document.
	    	if (beanInfo != null) {
	    		updateBeanInfo(doc, beanInfo);
	    	}
	    	
	    	if (policyList.size() > 0) {
	    		updatePolicyList(doc, policyList);
	    	}
	    	
	    	if (templateList.size() > 0) {
	    		updateTemplateList(doc, templateList);
	    	}
	    	
	    	// The whole modified DOM is serialized back over the same file with indentation; since
	    	// this happens only after every edit has finished, an exception during editing leaves
	    	// the file as it was.
	    	TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	       
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(doc);
	        StreamResult result = new StreamResult(resource.getFile());
	       
	        transformer.transform(source, result);
	        // The result map only ever carries RESULT_SUCCESS; failures surface as DevonException
	        // instead.
	        resultInfo.put("result", Constants.RESULT_SUCCESS);
	    } catch (Exception e) {
	    	throw new DevonException(e);
	    }
	    
	    return resultInfo;
	}
	
	/**
	 * context.xml파일의 mail bean(Constants.MAIL_BEAN_CLASS)정보를 변경한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param beanInfo
	 */
	private void updateBeanInfo(Document doc, HashMap<String, Object> beanInfo) {
		// Locates the mail bean the same way as retrieveBeanInfo and rewrites only the ref of its
		// globalMailPolicy property, so beanInfo must then contain "globalPolicy". If the bean or
		// the property is absent, nothing changes.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		if (targetElement != null) {
			NodeList propertyList = targetElement.getElementsByTagName("property");
			
			for (int iny=0; iny<propertyList.getLength(); iny++) {
				Element property = (Element) propertyList.item(iny);
				
				if (property.getAttribute("name").equals("globalMailPolicy")) {
					property.setAttribute("ref", beanInfo.get("globalPolicy").toString());
					break;
				}
			}
		}
	}
	
	/**
	 * context.xml파일의 policy bean(Constants.MAIL_POLICY_CLASS)정보를 변경한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param policyList - 변경할 policy 정보 
	 */
	private void updatePolicyList(Document doc, List<HashMap<String, Object>> policyList) {
		// Dispatches each request by its "state" entry against the three Constants.RUI_STATE_*
		// values; requests with any other state are ignored. "state" is removed before the helper
		// runs so it is never written as a property, which modifies the caller's maps in place.
		// Requests run in list order, so a later request in the same call sees the effects of
		// earlier ones.
		Element rootNode = doc.getDocumentElement();
		
		for (int inx=0; inx<policyList.size(); inx++) {
			HashMap<String, Object> policy = policyList.get(inx);
			
			if (policy.get("state").toString().equals(Constants.RUI_STATE_INSERT)) {
				policy.remove("state");
				createPolicyNode(doc, rootNode, policy);
			} else if (policy.get("state").toString().equals(Constants.RUI_STATE_UPDATE)) {
				policy.remove("state");
				updatePolicyNode(doc, policy);
			} else if (policy.get("state").toString().equals(Constants.RUI_STATE_DELETE)) {
				policy.remove("state");
				deletePolicyNode(doc, rootNode, policy);
			}
		}
	}
	
	/**
	 *  context.xml파일의 policy bean과 mail bean의 entry를 삭제한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param rootNode - context.xml root node
	 * @param policy - 삭제할 policy 정보
	 */
	private void deletePolicyNode(Document doc, Element rootNode, HashMap<String, Object> policy) {
		// Deletion has two parts: remove every entry in the mail bean whose value-ref equals the
		// policy name from the first map, the same map createPolicyNode appends to, then remove
		// the bean whose id equals that name from the root element, where createPolicyNode places
		// new policy beans.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		Element mapElement = (Element) targetElement.getElementsByTagName("map").item(0);
		NodeList entryList = targetElement.getElementsByTagName("entry");
		
		for (int iny=0; iny<entryList.getLength(); iny++) {
			Element entry = (Element) entryList.item(iny);
			
			// Matching uses value-ref rather than key; createPolicyNode sets both to the policy
			// name.
			if (entry.getAttribute("value-ref").equals(policy.get("policyName").toString())) {
				mapElement.removeChild(entry);
				mapElement.normalize();
			}
		}
		
		Element policyElement = null;
		Element beanElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("id").equals(policy.get("policyName").toString())) {
				policyElement = beanElement;
				break;
			}
		}
		
		rootNode.removeChild(policyElement);
		rootNode.normalize();
	}
	
	/**
	 * context.xml파일의 policy bean(Constants.MAIL_POLICY_CLASS)정보를 변경한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param policy - 변경할 policy 정보
	 */
	private void updatePolicyNode(Document doc, HashMap<String, Object> policy) {
		// Looks up the bean whose id equals "policyName", then removes that key so the remaining
		// keys are treated as property names. For each key with a non-empty value the matching
		// property's value is overwritten or a new property is appended; for a null or empty value
		// the matching property is removed. Example: {policyName=p1, host=mail2, port=""} sets
		// host to mail2 and deletes the port property of bean p1.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element policyElement = null;
		
		Element beanElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("id").equals(policy.get("policyName").toString())) {
				policyElement = beanElement;
				break;
			}
		}
		
		policy.remove("policyName");
		
		NodeList propertyList = policyElement.getElementsByTagName("property");
		// HashMap iteration order is unspecified, so newly appended properties may appear in any
		// order within the bean.
		Iterator<String> iterator = policy.keySet().iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			// A present but empty string is treated the same as null: both mean the property
			// should be removed.
			if (policy.get(key) != null && !"".equals(policy.get(key).toString())) {
				boolean propertyNotExist = true;
				
				for (int iny=0; iny<propertyList.getLength(); iny++) {
					Element property = (Element) propertyList.item(iny);
					
					if (key.equals(property.getAttribute("name"))) {
						propertyNotExist = false;
						property.setAttribute("value", policy.get(key).toString()); 
						break;
					}
				}
				
				if (propertyNotExist) {
					Element propertyNode = doc.createElement("property");
					
					Attr name = doc.createAttribute("name");
					name.setValue(key);
					propertyNode.setAttributeNode(name);
					
					Attr value = doc.createAttribute("value");
					value.setValue(policy.get(key).toString());
					propertyNode.setAttributeNode(value);
					
					policyElement.appendChild(propertyNode);
				}
			} else {
				for (int iny=0; iny<propertyList.getLength(); iny++) {
					Element property = (Element) propertyList.item(iny);
					
					if (key.equals(property.getAttribute("name"))) {
						policyElement.removeChild(property);
						policyElement.normalize();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * context.xml파일에 policy bean(Constants.MAIL_POLICY_CLASS)정보를 추가한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param rootNode - context.xml root node
	 * @param policy - 추가할 policy 정보
	 */
	private void createPolicyNode(Document doc, Element rootNode, HashMap<String, Object> policy) {
		// Registers the new policy in two places: an entry in the mail bean's first map whose key
		// and value-ref are both the policy name, and a new bean appended at the end of the root
		// with that id and class MAIL_POLICY_CLASS. Example: {policyName=p2, host=smtp, port=""}
		// yields entry key=p2 value-ref=p2 and bean p2 with the single property host=smtp, since
		// empty values are skipped.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		// The first map element inside the mail bean holds policy entries; the template helpers
		// use the second one (index 1).
		Element mapElement = (Element) targetElement.getElementsByTagName("map").item(0);
		Element entryNode = doc.createElement("entry");
		
		Attr entryKey = doc.createAttribute("key");
		entryKey.setValue(policy.get("policyName").toString());
		entryNode.setAttributeNode(entryKey);
		
		Attr valueRef = doc.createAttribute("value-ref");
		valueRef.setValue(policy.get("policyName").toString());
		entryNode.setAttributeNode(valueRef);
		
		mapElement.appendChild(entryNode);
		
		Element policyNode = doc.createElement("bean");
		
		Attr id = doc.createAttribute("id");
		id.setValue(policy.get("policyName").toString());
		policyNode.setAttributeNode(id);
		
		Attr className = doc.createAttribute("class");
		className.setValue(Constants.MAIL_POLICY_CLASS);
		policyNode.setAttributeNode(className);
		
		// Removed after its last use so the name is not also emitted as a property of the new
		// bean.
		policy.remove("policyName");
		
		Iterator<String> iterator = policy.keySet().iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			if (policy.get(key) != null && !"".equals(policy.get(key).toString())) {
				Element property = doc.createElement("property");
				
				Attr name = doc.createAttribute("name");
				name.setValue(key);
				property.setAttributeNode(name);
				
				Attr value = doc.createAttribute("value");
				value.setValue(policy.get(key).toString());
				property.setAttributeNode(value);
				
				policyNode.appendChild(property);
			}
		}
		
		rootNode.appendChild(policyNode);
	}
	
	/**
	 * context.xml파일의 template bean(Constants.TEMPLATE_POLICY_CLASS)정보를 변경한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param templateList - 변경할 template policy 정보 
	 */
	private void updateTemplateList(Document doc, List<HashMap<String, Object>> templateList) {
		// Same dispatch as updatePolicyList, including the in-place removal of "state", applied to
		// template requests and the template node helpers.
		Element rootNode = doc.getDocumentElement();
		
		for (int inx=0; inx<templateList.size(); inx++) {
			HashMap<String, Object> template = templateList.get(inx);
			
			if (template.get("state").toString().equals(Constants.RUI_STATE_INSERT)) {
				template.remove("state");
				createTemplateNode(doc, rootNode, template);
			} else if (template.get("state").toString().equals(Constants.RUI_STATE_UPDATE)) {
				template.remove("state");
				updateTemplateNode(doc, template);
			} else if (template.get("state").toString().equals(Constants.RUI_STATE_DELETE)) {
				template.remove("state");
				deleteTemplateNode(doc, rootNode, template);
			}
		}
	}
	
	/**
	 * context.xml파일에 template bean(Constants.TEMPLATE_POLICY_CLASS)정보를 추가한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param rootNode - context.xml root node
	 * @param template - 추가할 템플릿 정보
	 */
	private void createTemplateNode(Document doc, Element rootNode, HashMap<String, Object> template) {
		// Mirrors createPolicyNode but appends the entry to the second map element inside the mail
		// bean and gives the new bean class TEMPLATE_POLICY_CLASS, using "templateName" for the
		// entry key, value-ref and bean id.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		// Index 1 selects the second map under the mail bean in document order, the one holding
		// template entries.
		Element mapElement = (Element) targetElement.getElementsByTagName("map").item(1);
		Element entryNode = doc.createElement("entry");
		
		Attr entryKey = doc.createAttribute("key");
		entryKey.setValue(template.get("templateName").toString());
		entryNode.setAttributeNode(entryKey);
		
		Attr valueRef = doc.createAttribute("value-ref");
		valueRef.setValue(template.get("templateName").toString());
		entryNode.setAttributeNode(valueRef);
		
		mapElement.appendChild(entryNode);
		
		Element policyNode = doc.createElement("bean");
		
		Attr id = doc.createAttribute("id");
		id.setValue(template.get("templateName").toString());
		policyNode.setAttributeNode(id);
		
		Attr className = doc.createAttribute("class");
		className.setValue(Constants.TEMPLATE_POLICY_CLASS);
		policyNode.setAttributeNode(className);
		
		template.remove("templateName");
		
		Iterator<String> iterator = template.keySet().iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			if (template.get(key) != null && !"".equals(template.get(key).toString())) {
				Element property = doc.createElement("property");
				
				Attr name = doc.createAttribute("name");
				name.setValue(key);
				property.setAttributeNode(name);
				
				Attr value = doc.createAttribute("value");
				value.setValue(template.get(key).toString());
				property.setAttributeNode(value);
				
				policyNode.appendChild(property);
			}
		}
		
		rootNode.appendChild(policyNode);
	}
	
	/**
	 * context.xml파일의 template bean(Constants.TEMPLATE_POLICY_CLASS)정보를 변경한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param template - 변경할 템플릿 정보
	 */
	private void updateTemplateNode(Document doc, HashMap<String, Object> template) {
		// Same property merge as updatePolicyNode, keyed on "templateName": non-empty values set
		// or add a property, and null or empty values remove it.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element templateElement = null;
		
		Element beanElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("id").equals(template.get("templateName").toString())) {
				templateElement = beanElement;
				break;
			}
		}
		
		template.remove("templateName");
		
		NodeList propertyList = templateElement.getElementsByTagName("property");
		Iterator<String> iterator = template.keySet().iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			
			if (template.get(key) != null && !"".equals(template.get(key).toString())) {
				boolean propertyNotExist = true;
				
				for (int iny=0; iny<propertyList.getLength(); iny++) {
					Element property = (Element) propertyList.item(iny);
					
					if (key.equals(property.getAttribute("name"))) {
						propertyNotExist = false;
						property.setAttribute("value", template.get(key).toString()); 
						break;
					}
				}
				
				if (propertyNotExist) {
					Element propertyNode = doc.createElement("property");
					
					Attr name = doc.createAttribute("name");
					name.setValue(key);
					propertyNode.setAttributeNode(name);
					
					Attr value = doc.createAttribute("value");
					value.setValue(template.get(key).toString());
					propertyNode.setAttributeNode(value);
					
					templateElement.appendChild(propertyNode);
				}
			} else {
				for (int iny=0; iny<propertyList.getLength(); iny++) {
					Element property = (Element) propertyList.item(iny);
					
					if (key.equals(property.getAttribute("name"))) {
						templateElement.removeChild(property);
						templateElement.normalize();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * context.xml파일의 template bean과 mail bean의 entry를 삭제한다.
	 * 
	 * @param doc - context.xml document parser
	 * @param rootNode - context.xml root node
	 * @param template - 삭제할 templatePolicy 정보
	 */
	private void deleteTemplateNode(Document doc, Element rootNode, HashMap<String, Object> template) {
		// Mirrors deletePolicyNode using the second map of the mail bean and the "templateName"
		// value; the template bean itself is removed from the root element.
		NodeList beanList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			Element beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		Element mapElement = (Element) targetElement.getElementsByTagName("map").item(1);
		NodeList entryList = targetElement.getElementsByTagName("entry");
		
		for (int iny=0; iny<entryList.getLength(); iny++) {
			Element entry = (Element) entryList.item(iny);
			
			if (entry.getAttribute("value-ref").equals(template.get("templateName").toString())) {
				mapElement.removeChild(entry);
				mapElement.normalize();
			}
		}
		
		Element policyElement = null;
		Element beanElement = null;
		
		for (int inx=0; inx<beanList.getLength(); inx++) {
			beanElement = (Element) beanList.item(inx);
			
			if (beanElement.getAttribute("id").equals(template.get("templateName").toString())) {
				policyElement = beanElement;
				break;
			}
		}
		
		rootNode.removeChild(policyElement);
		rootNode.normalize();
	}
	
	/**
	 *  mailAgent의 정보를 refresh 해야할 대상으로 등록한다.
	 * 
	 * @param context - WebApplicationContext
	 * @param serverInfo - file정보
	 * @return
	 */
	@Override
	public HashMap<String, Object> prepareMail(WebApplicationContext context
			, Map<String, Object> serverInfo) {
		// Reports failures in the result map as RESULT_FAIL with the exception text under "errMsg"
		// instead of throwing, unlike retrieveMailInfo and saveMailInfo. The refresh manager
		// receives the mail bean id together with the config path.
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    Document doc = null;
	    
	    try {
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	db = dbFactory.newDocumentBuilder();
	    	doc = db.parse(resource.getFile());
	    	
	    	beanRefreshManager.prepareRefresh(retrieveRefreshBeanName(doc), configPath);
	    	resultInfo.put("result", Constants.RESULT_SUCCESS);
	    } catch (Exception e) {
	    	resultInfo.put("result", Constants.RESULT_FAIL);
	    	resultInfo.put("errMsg", e.toString());
	    }
	    
	    return resultInfo;
	}

	/**
	 *  mailAgent의 정보를 refresh상태로 변경한다.
	 * 
	 * @param context - WebApplicationContext
	 * @param serverInfo - file정보  
	 * @return
	 */
	@Override
	public HashMap<String, Object> refreshMail(WebApplicationContext context
			, Map<String, Object> serverInfo) {
		// Reparses the file only to obtain the mail bean id, then asks the refresh manager to
		// confirm the refresh for that id; errors are reported in the map, not thrown.
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    Document doc = null;
	    
	    try {
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	db = dbFactory.newDocumentBuilder();
	    	doc = db.parse(resource.getFile());
	    	
	    	beanRefreshManager.confirmRefresh(retrieveRefreshBeanName(doc));
	    	resultInfo.put("result", Constants.RESULT_SUCCESS);
	    } catch (Exception e) {
	    	resultInfo.put("result", Constants.RESULT_FAIL);
	    	resultInfo.put("errMsg", e.toString());
	    }
	    
	    return resultInfo;
	}

	/**
	 * mailAgent의 정보를 변경 전 정보로 되돌린다.
	 * 
	 * @param context
	 *            - WebApplicationContext
	 * @param serverInfo
	 *            - file정보
	 * @return
	 */
	@Override
	public HashMap<String, Object> rollbackMail(WebApplicationContext context
			, Map<String, Object> serverInfo) {
		// Like refreshMail, but hands the mail bean id to the manager's rollback; the file itself
		// is not modified here.
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    Document doc = null;
	    
	    try {
	    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	db = dbFactory.newDocumentBuilder();
	    	doc = db.parse(resource.getFile());
	    	
	    	beanRefreshManager.rollback(retrieveRefreshBeanName(doc));
	    	resultInfo.put("result", Constants.RESULT_SUCCESS);
	    } catch (Exception e) {
	    	resultInfo.put("result", Constants.RESULT_FAIL);
	    	resultInfo.put("errMsg", e.toString());
	    }
	    
	    return resultInfo;
	}
	
	/**
	 *  refresh 할 대상의 이름을 조회한다.
	 * 
	 * @param doc - context.xml document parser
	 * @return
	 */
	private String retrieveRefreshBeanName(Document doc) {
		// Returns the id of the first bean whose class is Constants.MAIL_BEAN_CLASS. With no such
		// bean the null target is dereferenced and throws, which the three refresh-cycle callers
		// turn into a RESULT_FAIL result.
		NodeList nodeList = doc.getElementsByTagName("bean");
		Element targetElement = null;
		
		for (int inx=0; inx<nodeList.getLength(); inx++) {
			Element beanElement = (Element) nodeList.item(inx);
			
			if (beanElement.getAttribute("class").equals(Constants.MAIL_BEAN_CLASS)) {
				targetElement = beanElement;
				break;
			}
		}
		
		return targetElement.getAttribute("id");
	}
}
