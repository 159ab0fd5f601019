/*
 * Exposes four JSON POST endpoints under /rest/configuration. Each one looks up the root web
 * application context from the servlet context and passes it to the message agent service, along
 * with one body value or the whole body, then returns the service's map as the response. The
 * controller keeps no state between calls.
 */
package alrelix.management.agent.message.controller;

import alrelix.management.agent.message.service.MessageAgentService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Controller
public class MessageAgentController {

	@Autowired
	private MessageAgentService messageAgentService;

	@Autowired
	private ServletContext servletContext;

	@RequestMapping(value = "/rest/configuration/retrieveMessageInfo.do", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> retrieveMessageInfo(@RequestBody Map<String, Object> serverInfo) {

		// The root context is fetched on every request because the service resolves paths and
		// beans against it; getWebApplicationContext returns null when no root context is
		// registered.
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);

		// Only configFilePath is read from the body; if that key is missing, toString throws a
		// NullPointerException before the service runs.
		HashMap<String, Object> result = messageAgentService.retrieveMessageInfo(context, serverInfo.get("configFilePath").toString());

		return result;
	}

	@RequestMapping(value = "/rest/configuration/retrieveMessageContentList.do", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> retrieveMessageContentList(@RequestBody Map<String, Object> serverInfo) {

		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);

		// messageFileName must be present in the body, or toString throws before the service is
		// reached.
		HashMap<String, Object> result = messageAgentService.retrieveMessageContentList(context, serverInfo.get("messageFileName").toString());

		return result;
	}

	@RequestMapping(value = "/rest/configuration/saveMessageContentList.do", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> saveMessageContentList(@RequestBody Map<String, Object> serverInfo) {

		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);

		// The whole body is passed on because the service needs both messageFileName and the
		// messageContentList of changed rows.
		HashMap<String, Object> result = messageAgentService.saveMessageContentList(context, serverInfo);

		return result;
	}

	@RequestMapping(value = "/rest/configuration/refreshMessage.do", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> refreshMessage(@RequestBody Map<String, Object> serverInfo) {

		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);

		// The service reads configFilePath from this body and refreshes the message source beans
		// declared in that file.
		HashMap<String, Object> result = messageAgentService.refreshMessage(context, serverInfo);

		return result;
	}
}
