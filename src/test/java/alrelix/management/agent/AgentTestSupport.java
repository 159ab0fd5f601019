package alrelix.management.agent;

import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The agent's controllers over the real contexts: the embedding application's root context, then the agent's.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
		@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/agent-servlet.xml") })
public abstract class AgentTestSupport implements ApplicationContextAware {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Handed in rather than autowired: a lookup by type fails once a refresh has registered
	// beans whose framework classes this project does not have.
	protected WebApplicationContext agentContext;

	private MockMvc mockMvc;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		agentContext = (WebApplicationContext) applicationContext;
	}

	@Before
	public void setUpMockMvc() {
		mockMvc = MockMvcBuilders.webAppContextSetup(agentContext).build();
	}

	/** A Spring bean file of the given bean elements, in the temporary folder. */
	protected File writeBeans(String name, String beans) throws IOException {
		return write(name, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n"
				+ "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "\txsi:schemaLocation=\"http://www.springframework.org/schema/beans "
				+ "http://www.springframework.org/schema/beans/spring-beans.xsd\">\n"
				+ beans + "\n</beans>\n");
	}

	protected File write(String name, String contents) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Posts JSON written with single quotes and answers the JSON body of a 200 response. */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> call(String url, String json) throws Exception {
		String body = mockMvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json.replace('\'', '"')))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return new ObjectMapper().readValue(body, Map.class);
	}

	/** Posts JSON that the agent must refuse with an exception, and answers that exception. */
	protected Throwable callFails(String url, String json) throws Exception {
		try {
			call(url, json);
		} catch (NestedServletException e) {
			return e.getCause();
		}
		fail(url + " did not fail");
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> item(Map<String, Object> result, String listName, int index) {
		return ((List<Map<String, Object>>) result.get(listName)).get(index);
	}

	protected static int size(Map<String, Object> result, String listName) {
		return ((List<?>) result.get(listName)).size();
	}

	/** Where the embedding application's definition of the bean now comes from. */
	protected String definitionSource(String beanName) {
		ConfigurableApplicationContext root = (ConfigurableApplicationContext) agentContext.getParent();
		return root.getBeanFactory().getBeanDefinition(beanName).getResourceDescription();
	}
}
