/*
 * Parses a Spring bean XML file to find the database and file message source beans and report
 * their settings. It lists the properties files in the folders the file source points at, reads
 * and rewrites one properties file, and refreshes the live MessageSource beans. Paths and beans
 * are resolved through the WebApplicationContext passed into each call, so the class holds no
 * fields. Failures inside the try blocks are rethrown as DevonException. Both properties reads and
 * writes go through retrieveMessageFile.
 */
package alrelix.management.agent.message.service;

import alrelix.exception.DevonException;
import alrelix.management.agent.common.Constants;
import alrelix.message.MessageRefresher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.MessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service("messageAgentService")
public class MessageAgentServiceImpl implements MessageAgentService {

	/**
	 * Each config list holds at most one map and stays empty when its bean is absent. The file
	 * list is filled only when a file message source bean was found, because
	 * retrieveMessageFileList dereferences that bean without a null check.
	 */
	public HashMap<String, Object> retrieveMessageInfo(WebApplicationContext context, String configFilePath) {
		Resource resource = context.getResource(configFilePath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;

		HashMap<String, Object> messageInfo = new HashMap<String, Object>();
		HashMap<String, Object> dbMessageConfInfo = new HashMap<String, Object>();
		HashMap<String, Object> fileMessageConfInfo = new HashMap<String, Object>();
		List<HashMap<String, Object>> dbMessageConfList = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> fileMessageConfList = new ArrayList<HashMap<String, Object>>();
		List<HashMap<String, Object>> messageFileList = new ArrayList<HashMap<String, Object>>();

		try {
			// 외부 엔티티 처리 차단
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getFile only works for a resource that lives on the file system; otherwise it
			// throws, and the error surfaces as DevonException.
			doc = builder.parse(resource.getFile());

			dbMessageConfInfo = retrieveDbMessageConfInfo(doc);

			// Any bean that is found adds at least beanName, so an empty map reliably means no
			// bean of that class exists.
			if (!dbMessageConfInfo.isEmpty()) {
				dbMessageConfList.add(dbMessageConfInfo);
			}

			fileMessageConfInfo = retrieveFileMessageConfInfo(doc);

			if (!fileMessageConfInfo.isEmpty()) {
				fileMessageConfList.add(fileMessageConfInfo);
				messageFileList = retrieveMessageFileList(doc, context);
			}
		} catch (Exception e) {
			throw new DevonException(e);
		}

		messageInfo.put("dbMessageConfInfo", dbMessageConfList);
		messageInfo.put("fileMessageConfInfo", fileMessageConfList);
		messageInfo.put("messageFileList", messageFileList);

		return messageInfo;
	}

	/**
	 * Takes the first bean whose class equals DB_MESSAGE_SOURCE and returns its id plus every
	 * property name/value pair except DATASOURCE. getElementsByTagName also matches property
	 * elements nested deeper inside the bean.
	 */
	private HashMap<String, Object> retrieveDbMessageConfInfo(Document doc) {

		HashMap<String, Object> dbMessageConfInfo = new HashMap<String, Object>();
		NodeList beanList = doc.getElementsByTagName("bean");
		Element dbBeanElement = null;

		// message db 설정 bean 조회
		for (int inx = 0; inx < beanList.getLength(); inx++) {
			Element beanNode = (Element) beanList.item(inx);
			if (Constants.DB_MESSAGE_SOURCE.equals(beanNode.getAttribute("class"))) {
				dbBeanElement = beanNode;
				break;
			}
		}

		// message db 설정 정보 조회
		if (dbBeanElement != null) {
			dbMessageConfInfo.put("beanName", dbBeanElement.getAttribute("id"));

			NodeList propertyList = dbBeanElement.getElementsByTagName("property");

			for (int iny = 0; iny < propertyList.getLength(); iny++) {
				Element property = (Element) propertyList.item(iny);
				if (!Constants.DATASOURCE.equals(property.getAttribute("name"))) {
					dbMessageConfInfo.put(property.getAttribute("name"), property.getAttribute("value"));
				}
			}
			return dbMessageConfInfo;
		} else {
			return dbMessageConfInfo;
		}
	}

	/**
	 * Uses the same first-match lookup for FILE_MESSAGE_SOURCE but keeps only cacheSeconds and
	 * loadType next to beanName.
	 */
	private HashMap<String, Object> retrieveFileMessageConfInfo(Document doc) {

		HashMap<String, Object> fileMessageConfInfo = new HashMap<String, Object>();
		NodeList beanList = doc.getElementsByTagName("bean");
		Element fileBeanElement = null;

		// message file 설정 bean 조회
		for (int inx = 0; inx < beanList.getLength(); inx++) {
			Element beanNode = (Element) beanList.item(inx);
			if (Constants.FILE_MESSAGE_SOURCE.equals(beanNode.getAttribute("class"))) {
				fileBeanElement = beanNode;
				break;
			}
		}

		// message file 설정 정보 조회
		if (fileBeanElement != null) {
			fileMessageConfInfo.put("beanName", fileBeanElement.getAttribute("id"));

			NodeList propertyList = fileBeanElement.getElementsByTagName("property");

			for (int iny = 0; iny < propertyList.getLength(); iny++) {
				Element property = (Element) propertyList.item(iny);
				if ("cacheSeconds".equals(property.getAttribute("name")) || "loadType".equals(property.getAttribute("name"))) {
					fileMessageConfInfo.put(property.getAttribute("name"), property.getAttribute("value"));
				}
			}

			return fileMessageConfInfo;
		} else {
			return fileMessageConfInfo;
		}
	}

	/**
	 * Lists the regular files in each folder named by a value element under the file message
	 * source bean. Each value is cut at its last slash, so a/b/c.properties gives the folder a/b.
	 */
	private List<HashMap<String, Object>> retrieveMessageFileList(Document doc, WebApplicationContext context) throws IOException {

		List<HashMap<String, Object>> messageFileList = new ArrayList<HashMap<String, Object>>();

		NodeList beanList = doc.getElementsByTagName("bean");
		Element fileBeanElement = null;

		// message file 설정 bean 조회
		for (int inx = 0; inx < beanList.getLength(); inx++) {
			Element beanNode = (Element) beanList.item(inx);
			if (Constants.FILE_MESSAGE_SOURCE.equals(beanNode.getAttribute("class"))) {
				fileBeanElement = beanNode;
				break;
			}
		}

		// message file 설정 정보 중 message file 조회
		NodeList filePathList = fileBeanElement.getElementsByTagName("value");

		for (int iny = 0; iny < filePathList.getLength(); iny++) {
			Node filePathNode = filePathList.item(iny);
			// If a value has no slash, lastIndexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException, which retrieveMessageInfo wraps in DevonException.
			String filepath = filePathNode.getTextContent().substring(0, filePathNode.getTextContent().lastIndexOf("/"));

			if (iny == 0) {
				Resource fileResource = context.getResource(filepath);
				File dir = fileResource.getFile();
				// listFiles returns null when the path is not a readable folder; subfolders are
				// left out by the isFile check.
				File[] fileList = dir.listFiles();
				for (int inz = 0; inz < fileList.length; inz++) {
					File file = fileList[inz];
					if (file.isFile()) {
						HashMap<String, Object> filePathInfo = new HashMap<String, Object>();

						// filePath keeps the unresolved folder text from the XML, not the resolved
						// file system path.
						filePathInfo.put("filePath", filePathNode.getTextContent().substring(0, filePathNode.getTextContent().lastIndexOf("/")));
						filePathInfo.put("fileName", file.getName());
						messageFileList.add(filePathInfo);
					}
				}
			} else {
				Node beforeFilePathNode = filePathList.item(iny - 1);
				String beforeFilePath = beforeFilePathNode.getTextContent().substring(0, beforeFilePathNode.getTextContent().lastIndexOf("/"));

				// A folder is listed only when it differs from the previous value's folder. For
				// example, a/x.properties, a/y.properties, b/z.properties lists a once and b once.
				if (!filepath.equals(beforeFilePath)) {
					Resource fileResource = context.getResource(filepath);
					File dir = fileResource.getFile();
					File[] fileList = dir.listFiles();
					for (int inz = 0; inz < fileList.length; inz++) {
						File file = fileList[inz];
						if (file.isFile()) {
							HashMap<String, Object> filePathInfo = new HashMap<String, Object>();

							filePathInfo.put("filePath", filePathNode.getTextContent().substring(0, filePathNode.getTextContent().lastIndexOf("/")));
							filePathInfo.put("fileName", file.getName());
							messageFileList.add(filePathInfo);
						}
					}
				}
			}
		}
		return messageFileList;
	}

	/**
	 * Returns each key as msgCd and its text as msgCtnt. The order follows Properties iteration,
	 * not the order of lines in the file.
	 */
	public HashMap<String, Object> retrieveMessageContentList(WebApplicationContext context, String messageFileName) {

		HashMap<String, Object> result = new HashMap<String, Object>();
		List<HashMap<String, Object>> messageContentList = new ArrayList<HashMap<String, Object>>();

		try {
			String rootPath = new ClassPathResource("/").getFile().getAbsolutePath();

			// Adds a slash after the CLASSPATH prefix so that the replacement below yields
			// rootPath, then a separator, then the name. getAbsolutePath has no trailing slash.
			if (!messageFileName.contains(Constants.CLASSPATH + "/")) {
				messageFileName = messageFileName.replace(Constants.CLASSPATH, Constants.CLASSPATH + "/");
			}

			// FILE_PATH is prefixed before resolution. A name without CLASSPATH is changed only by
			// that prefix.
			Resource resource = context.getResource(Constants.FILE_PATH + messageFileName.replace(Constants.CLASSPATH, rootPath));
			Properties props = new Properties();
			try (InputStream is = new FileInputStream(retrieveMessageFile(resource))) {
				props.load(is);
			}

			Iterator iter = props.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = (Map.Entry) iter.next();
				HashMap<String, Object> messageContent = new HashMap<String, Object>();
				messageContent.put("msgCd", entry.getKey());
				messageContent.put("msgCtnt", entry.getValue());
				messageContentList.add(messageContent);
			}
		} catch (Exception e) {
			throw new DevonException(e);
		}

		result.put("messageContentList", messageContentList);

		return result;
	}

	/**
	 * Rows whose state matches none of the three constants are ignored. A missing state, msgCd or
	 * msgCtnt throws NullPointerException, which is wrapped in DevonException, and then nothing is
	 * written.
	 */
	public HashMap<String, Object> saveMessageContentList(WebApplicationContext context, Map<String, Object> serverInfo) {

		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		// Unlike retrieveMessageContentList, this name is resolved as given, without CLASSPATH
		// rewriting.
		Resource resource = context.getResource(serverInfo.get("messageFileName").toString());
		List<HashMap<String, Object>> messageContentList = (List) serverInfo.get("messageContentList");
		HashMap<String, Object> messageContent = null;

		try {
			File messageFile = retrieveMessageFile(resource);
			Properties props = new Properties();
			try (InputStream is = new FileInputStream(messageFile)) {
				props.load(is);
			}

			// Insert and update both overwrite an existing key with the same code; deleting a code
			// that is absent does nothing.
			for (int inx = 0; inx < messageContentList.size(); inx++) {
				messageContent = messageContentList.get(inx);
				if (messageContent.get("state").toString().equals(Constants.RUI_STATE_INSERT)) {
					props.put(messageContent.get("msgCd").toString(), messageContent.get("msgCtnt").toString());
				} else if (messageContent.get("state").toString().equals(Constants.RUI_STATE_UPDATE)) {
					props.setProperty(messageContent.get("msgCd").toString(), messageContent.get("msgCtnt").toString());
				} else if (messageContent.get("state").toString().equals(Constants.RUI_STATE_DELETE)) {
					props.remove(messageContent.get("msgCd").toString());
				}
			}

			// 기존 내용을 읽고 변경을 반영한 뒤에 파일을 덮어쓰기용으로 연다
			try (OutputStream os = new FileOutputStream(messageFile)) {
				// store writes every entry back with escaping and a comment header, so the file's
				// original comments and line order are not kept.
				props.store(os, "Property Saved.");
			}

			resultInfo.put("result", Constants.RESULT_SUCCESS);

			return resultInfo;
		} catch (Exception e) {
			throw new DevonException(e);
		}
	}

	// 메시지 파일은 classpath 디렉토리 안의 파일만 허용한다
	private File retrieveMessageFile(Resource resource) throws IOException {
		// Both paths are canonicalized so that .. segments and links are resolved before the
		// check. Path.startsWith compares whole name elements, so /x/classes2 does not match
		// /x/classes. A mismatch throws IOException.
		File rootDir = new ClassPathResource("/").getFile().getCanonicalFile();
		File file = resource.getFile().getCanonicalFile();
		if (!file.toPath().startsWith(rootDir.toPath())) {
			throw new IOException("Not a message file location: " + file);
		}
		return file;
	}

	/**
	 * Unlike retrieveMessageInfo, this refreshes every bean of either message source class, not
	 * only the first match. If an id in the file is not a bean in the context, getBean throws,
	 * while refreshes already done earlier in the loop stay applied.
	 */
	public HashMap<String, Object> refreshMessage(WebApplicationContext context, Map<String, Object> serverInfo) {

		HashMap<String, Object> resultInfo = new HashMap<String, Object>();
		
		String configPath = serverInfo.get("configFilePath").toString();
		Resource resource = context.getResource(configPath);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = null;

		try {
			// 외부 엔티티 처리 차단
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(resource.getFile());

			NodeList beanList = doc.getElementsByTagName("bean");

			for (int inx = 0; inx < beanList.getLength(); inx++) {
				Element beanNode = (Element) beanList.item(inx);
				if (beanNode.getAttribute("class").equals(Constants.FILE_MESSAGE_SOURCE)
						|| beanNode.getAttribute("class").equals(Constants.DB_MESSAGE_SOURCE)) {
					MessageSource messageSource = (MessageSource) context.getBean(beanNode.getAttribute("id"));
					MessageRefresher.refresh(messageSource);
				}
			}

			resultInfo.put("result", Constants.RESULT_SUCCESS);
			return resultInfo;
		} catch (Exception e) {
			throw new DevonException(e);
		}
	}
}
