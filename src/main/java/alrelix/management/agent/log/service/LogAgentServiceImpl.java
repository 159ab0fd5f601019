/*
 * Reads and writes XML log configuration files that are located through the web application
 * context. Retrieval and saving both parse with the same DocumentBuilder setup and serialize with
 * the same indented Transformer. That Transformer adds the log4j 1 PUBLIC DOCTYPE when the root
 * element matches the log4j constant. Retrieval returns the root element's name as logType and the
 * re-serialized text as logContents. Saving parses the supplied text before opening the target
 * file. Every failure inside the try blocks is rethrown wrapped in DevonException.
 */
package alrelix.management.agent.log.service;

import alrelix.exception.DevonException;
import alrelix.management.agent.common.Constants;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 로그 설정 파일(log4j, logback, log4j2)을 조회하고 저장하는 logAgent 서비스 구현 클래스.
 */
@Service("logAgentService")
public class LogAgentServiceImpl implements LogAgentService {

	/**
	 * 로그 설정 파일의 종류(root element 이름)와 내용을 조회한다.
	 */
	@Override
	public HashMap<String, Object> retrieveLog(WebApplicationContext context, String configFilePath) {
		Resource resource = context.getResource(configFilePath);
		HashMap<String, Object> logInfo = new HashMap<String, Object>();

		try {
			// Resource.getFile requires the location to resolve to a file on disk; a location that
			// does not fails here and is wrapped like any other error.
			Document doc = newDocumentBuilder().parse(resource.getFile());
			StringWriter output = new StringWriter();
			// The file is re-serialized rather than read verbatim, so the caller gets the
			// transformer's indented form. Any DOCTYPE in the file is dropped, and only a log4j
			// root gets the PUBLIC one back.
			writeDocument(doc, new StreamResult(output));

			// getNodeName gives the qualified name with its prefix, e.g. "log4j:configuration" for
			// log4j 1 but "configuration" for logback.
			logInfo.put("logType", doc.getDocumentElement().getNodeName());
			logInfo.put("logContents", output.toString());
		} catch (Exception e) {
			throw new DevonException(e);
		}

		return logInfo;
	}

	/**
	 * 전달받은 로그 설정 내용(logContents)을 XML로 확인한 뒤 로그 설정 파일에 저장한다.
	 */
	@Override
	public HashMap<String, Object> saveLogInfo(WebApplicationContext context, Map<String, Object> serverInfo) {
		// A missing configFilePath makes toString throw NullPointerException here, outside the
		// try, so it reaches the caller unwrapped.
		Resource resource = context.getResource(serverInfo.get("configFilePath").toString());
		HashMap<String, Object> resultInfo = new HashMap<String, Object>();

		try {
			// Parsing first means text that is not XML throws before StreamResult opens the file,
			// so the file on disk keeps its old contents.
			Document doc = newDocumentBuilder().parse(new InputSource(new StringReader(serverInfo.get("logContents").toString())));
			// StreamResult on a File overwrites that file in place with the serialized document.
			writeDocument(doc, new StreamResult(resource.getFile()));
		} catch (Exception e) {
			throw new DevonException(e);
		}

		resultInfo.put("result", Constants.RESULT_SUCCESS);
		return resultInfo;
	}

	/**
	 * A new factory is built per call, so no parser state is shared between requests; setFeature
	 * throws ParserConfigurationException if the parser does not recognise a feature name.
	 */
	private DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 외부 엔티티 처리 및 외부 DTD 로딩 차단
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	// log4j 1 설정 파일은 DOCTYPE과 함께 기록한다.
	private void writeDocument(Document doc, Result result) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Both identifiers are set because the XML output method writes a DOCTYPE only when a
		// system identifier is present; a public one alone is ignored.
		if (Constants.LOG4JXML.equals(doc.getDocumentElement().getNodeName())) {
			transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, Constants.LOG4J_DOCTYPE_PUBLIC);
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, Constants.LOG4J_DOCTYPE_SYSTEM);
		}
		transformer.transform(new DOMSource(doc), result);
	}
}
