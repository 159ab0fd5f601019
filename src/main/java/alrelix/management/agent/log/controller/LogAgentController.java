/*
 * Exposes two JSON POST endpoints that read and save log settings through LogAgentService. Each
 * handler looks up the root web application context from the servlet context and passes it to the
 * service along with data from the request body. The service's map becomes the JSON response.
 */
package alrelix.management.agent.log.controller;

import alrelix.management.agent.log.service.LogAgentService;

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
public class LogAgentController {
	@Autowired
	LogAgentService logAgentService;
	
	@Autowired
    private ServletContext servletContext;
	
	@RequestMapping(value = "/rest/configuration/retrieveLogInfo.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> retrieveLogInfo(@RequestBody Map<String, Object> serverInfo){
		
		// Looked up on every request; getWebApplicationContext returns null when no root context
		// is registered, and that null is passed on unchanged.
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		// Only the configFilePath entry of the body is used; if it is absent, the toString call
		// throws NullPointerException before the service runs.
		HashMap<String, Object> result = logAgentService.retrieveLog(context, serverInfo.get("configFilePath").toString());
		
		return result;
	}
	
	@RequestMapping(value = "/rest/configuration/saveLogInfo.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> saveConfiguration(@RequestBody Map<String, Object> serverInfo){
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		// Unlike retrieve, the whole body map is forwarded, so the service decides which keys it
		// reads.
		HashMap<String, Object> result = logAgentService.saveLogInfo(context, serverInfo);
		
		return result;
	}
}
