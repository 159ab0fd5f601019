/*
 * Exercises the mail endpoints against a sender bean that holds a global policy reference, a
 * policies map and a templates map, each map pointing at beans defined in the same file. Retrieval
 * is expected to list the bean, two policies and two templates in file order. A single save
 * changes the global policy and applies state-coded inserts, updates and deletes to both policies
 * and templates. The test then checks each kind of entry lands in the right map. In the lifecycle
 * tests, refresh answers FAIL after apply or rollback, as for configuration.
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

public class MailAgentControllerTest extends AgentTestSupport {

	private static final String URL = "/rest/configuration/";

	private File config;
	private String request;

	@Before
	public void writeConfig() throws IOException {
		// Map entry keys equal the names of the beans they refer to, which lets the save tests
		// match map entries to policy and template beans.
		config = writeBeans("mail-context.xml",
				"<bean id='mailSender' class='alrelix.mail.MailSenderFactory'>"
				+ "<property name='globalMailPolicy' ref='defaultPolicy'/>"
				+ "<property name='policies'><map><entry key='defaultPolicy' value-ref='defaultPolicy'/>"
				+ "<entry key='noticePolicy' value-ref='noticePolicy'/></map></property>"
				+ "<property name='templates'><map><entry key='welcome' value-ref='welcome'/>"
				+ "<entry key='reset' value-ref='reset'/></map></property></bean>"
				+ "<bean id='defaultPolicy' class='alrelix.mail.policy.MailPolicy'>"
				+ "<property name='host' value='smtp.example.org'/><property name='port' value='25'/></bean>"
				+ "<bean id='noticePolicy' class='alrelix.mail.policy.MailPolicy'>"
				+ "<property name='host' value='notice.example.org'/><property name='port' value='587'/></bean>"
				+ "<bean id='welcome' class='alrelix.mail.policy.MailTemplate'><property name='subject' value='Welcome'/></bean>"
				+ "<bean id='reset' class='alrelix.mail.policy.MailTemplate'><property name='subject' value='Reset'/></bean>");
		request = "{'configFilePath':'file:" + config.getPath() + "'}";
	}

	@Test
	public void retrievesBeanPoliciesAndTemplates() throws Exception {
		Map<String, Object> result = call(URL + "retrieveMailInfo.do", request);

		assertEquals("mailSender", item(result, "beanList", 0).get("beanName"));
		// The XML property is globalMailPolicy, but the result reports it under globalPolicy.
		assertEquals("defaultPolicy", item(result, "beanList", 0).get("globalPolicy"));
		assertEquals(2, size(result, "policyList"));
		assertEquals("noticePolicy", item(result, "policyList", 1).get("policyName"));
		assertEquals("587", item(result, "policyList", 1).get("port"));
		assertEquals(2, size(result, "templateList"));
		assertEquals("Reset", item(result, "templateList", 1).get("subject"));
	}

	@Test
	public void savesGlobalPolicyPoliciesAndTemplates() throws Exception {
		// Traced: bulkPolicy and bye are inserted, noticePolicy gets a new host and an empty port,
		// welcome gets subject Hello, and defaultPolicy, until now global, and reset are deleted.
		Map<String, Object> result = call(URL + "saveMailInfo.do", "{'configFilePath':'file:" + config.getPath() + "','mailInfo':{"
				+ "'beanInfo':{'globalPolicy':'noticePolicy'},"
				+ "'policyList':[{'state':'1','policyName':'bulkPolicy','host':'bulk.example.org'},"
				+ "{'state':'2','policyName':'noticePolicy','host':'notice2.example.org','port':''},"
				+ "{'state':'3','policyName':'defaultPolicy'}],"
				+ "'templateList':[{'state':'1','templateName':'bye','subject':'Bye'},"
				+ "{'state':'2','templateName':'welcome','subject':'Hello'},"
				+ "{'state':'3','templateName':'reset'}]}}");

		assertEquals("SUCCESS", result.get("result"));
		Map<String, Object> saved = call(URL + "retrieveMailInfo.do", request);
		assertEquals("noticePolicy", item(saved, "beanList", 0).get("globalPolicy"));
		assertEquals(2, size(saved, "policyList"));
		assertEquals("notice2.example.org", item(saved, "policyList", 0).get("host"));
		// An empty port is expected to remove the port property instead of keeping an empty value.
		assertFalse(item(saved, "policyList", 0).containsKey("port"));
		// Surviving entries keep their place, and inserts are appended after them, so bulkPolicy
		// follows noticePolicy.
		assertEquals("bulkPolicy", item(saved, "policyList", 1).get("policyName"));
		assertEquals(2, size(saved, "templateList"));
		assertEquals("Hello", item(saved, "templateList", 0).get("subject"));
		assertEquals("bye", item(saved, "templateList", 1).get("templateName"));
		// policies go to the first map of the mail bean, templates to the second
		String xml = read(config).replaceAll("\\s+", "");
		assertTrue(xml.contains("<propertyname=\"policies\"><map><entrykey=\"noticePolicy\"value-ref=\"noticePolicy\"/>"
				+ "<entrykey=\"bulkPolicy\"value-ref=\"bulkPolicy\"/></map>"));
		assertTrue(xml.contains("<propertyname=\"templates\"><map><entrykey=\"welcome\"value-ref=\"welcome\"/>"
				+ "<entrykey=\"bye\"value-ref=\"bye\"/></map>"));
	}

	@Test
	public void refreshAppliesWhatWasPrepared() throws Exception {
		assertEquals("SUCCESS", call(URL + "prepareMail.do", request).get("result"));
		assertEquals("SUCCESS", call(URL + "refreshMail.do", request).get("result"));

		assertTrue(definitionSource("mailSender").contains(config.getPath()));
		assertTrue(definitionSource("noticePolicy").contains(config.getPath()));
	}

	@Test
	public void applyPreparesAndRefreshes() throws Exception {
		assertEquals("SUCCESS", call(URL + "applyMail.do", request).get("result"));

		assertTrue(definitionSource("mailSender").contains(config.getPath()));
		// Apply uses up what it prepared, so a later refresh answers FAIL.
		assertEquals("FAIL", call(URL + "refreshMail.do", request).get("result"));
	}

	@Test
	public void rollbackDropsWhatWasPrepared() throws Exception {
		call(URL + "prepareMail.do", request);
		assertEquals("SUCCESS", call(URL + "rollbackMail.do", request).get("result"));

		// Rollback discards the prepared state, and mail refresh answers FAIL instead of throwing.
		assertEquals("FAIL", call(URL + "refreshMail.do", request).get("result"));
	}
}
