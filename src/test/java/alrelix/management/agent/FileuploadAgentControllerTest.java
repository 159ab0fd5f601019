/*
 * Exercises the file upload endpoints against a FileUpload bean whose globalPolicy and policies
 * map refer to two policy beans defined in the same file. Retrieval is expected to list the bean
 * and then its policies in file order. Saving applies a global policy change together with
 * state-coded insert, update and delete of policies in one request. The lifecycle tests mirror the
 * configuration ones, except that refresh after rollback is expected to throw an exception instead
 * of answering FAIL.
 */
package alrelix.management.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class FileuploadAgentControllerTest extends AgentTestSupport {

	private static final String URL = "/rest/configuration/";

	private File config;
	private String request;

	@Before
	public void writeConfig() throws IOException {
		config = writeBeans("fileupload-context.xml",
				"<bean id='fileUpload' class='alrelix.fileupload.FileUpload'>"
				+ "<property name='globalPolicy' ref='imagePolicy'/>"
				+ "<property name='policies'><map><entry key='imagePolicy' value-ref='imagePolicy'/>"
				+ "<entry key='docPolicy' value-ref='docPolicy'/></map></property></bean>"
				+ "<bean id='imagePolicy' class='alrelix.fileupload.policy.DefaultFileUploadPolicy'>"
				+ "<property name='uploadDir' value='/upload/image'/><property name='maxSize' value='1048576'/></bean>"
				+ "<bean id='docPolicy' class='alrelix.fileupload.policy.DefaultFileUploadPolicy'>"
				+ "<property name='uploadDir' value='/upload/doc'/><property name='maxSize' value='5242880'/></bean>");
		request = "{'configFilePath':'file:" + config.getPath() + "'}";
	}

	@Test
	public void retrievesBeanAndPolicies() throws Exception {
		Map<String, Object> result = call(URL + "retrieveFileuploadInfo.do", request);

		assertEquals("fileUpload", item(result, "beanList", 0).get("beanName"));
		assertEquals("imagePolicy", item(result, "beanList", 0).get("globalPolicy"));
		// Both entries of the policies map appear, and docPolicy is second, as in the file.
		assertEquals(2, size(result, "policyList"));
		assertEquals("docPolicy", item(result, "policyList", 1).get("policyName"));
		assertEquals("/upload/doc", item(result, "policyList", 1).get("uploadDir"));
	}

	@Test
	public void savesGlobalPolicyAndPolicies() throws Exception {
		// Traced: videoPolicy is inserted, docPolicy gets maxSize 10 and an empty uploadDir, and
		// imagePolicy, until now the global policy, is deleted in the same request that moves the
		// global policy to docPolicy.
		Map<String, Object> result = call(URL + "saveFileuploadInfo.do", "{'configFilePath':'file:" + config.getPath() + "','fileuploadInfo':{"
				+ "'beanInfo':{'globalPolicy':'docPolicy'},"
				+ "'policyList':[{'state':'1','policyName':'videoPolicy','uploadDir':'/upload/video','maxSize':'99'},"
				+ "{'state':'2','policyName':'docPolicy','maxSize':'10','uploadDir':''},"
				+ "{'state':'3','policyName':'imagePolicy'}]}}");

		assertEquals("SUCCESS", result.get("result"));
		Map<String, Object> saved = call(URL + "retrieveFileuploadInfo.do", request);
		assertEquals("docPolicy", item(saved, "beanList", 0).get("globalPolicy"));
		assertEquals(2, size(saved, "policyList"));
		// docPolicy moves to index 0 because imagePolicy ahead of it is gone.
		assertEquals("10", item(saved, "policyList", 0).get("maxSize"));
		// An empty uploadDir is expected to drop the property rather than store an empty value.
		assertFalse(item(saved, "policyList", 0).containsKey("uploadDir"));
		assertEquals("/upload/video", item(saved, "policyList", 1).get("uploadDir"));
		// No mention of imagePolicy may remain, so both its bean and its map entry must be
		// removed, as well as the old globalPolicy reference.
		assertFalse(read(config).contains("imagePolicy"));
		// An inserted policy is expected to get a map entry whose key and referenced bean are both
		// its name.
		assertTrue(read(config).contains("<entry key=\"videoPolicy\" value-ref=\"videoPolicy\"/>"));
	}

	@Test
	public void refreshAppliesWhatWasPrepared() throws Exception {
		assertEquals("SUCCESS", call(URL + "prepareFileupload.do", request).get("result"));
		assertEquals("SUCCESS", call(URL + "refreshFileupload.do", request).get("result"));

		assertTrue(definitionSource("fileUpload").contains(config.getPath()));
		assertTrue(definitionSource("docPolicy").contains(config.getPath()));
	}

	@Test
	public void applyPreparesAndRefreshes() throws Exception {
		assertEquals("SUCCESS", call(URL + "applyFileupload.do", request).get("result"));

		assertTrue(definitionSource("fileUpload").contains(config.getPath()));
	}

	@Test
	public void refreshAfterRollbackEndsInAnError() throws Exception {
		call(URL + "prepareFileupload.do", request);
		assertEquals("SUCCESS", call(URL + "rollbackFileupload.do", request).get("result"));

		Throwable refused = callFails(URL + "refreshFileupload.do", request);
		// callFails hands back the servlet exception's cause, whose message is expected to name
		// the bean that could not be refreshed.
		assertTrue(refused.getMessage().contains("fileUpload"));
	}
}
