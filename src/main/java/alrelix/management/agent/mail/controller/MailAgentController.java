/*
 * Exposes JSON POST endpoints for mail settings, each passing the root web application context and
 * the request body to MailAgentService. Read and save follow the same pattern as the log agent's
 * endpoints. Prepare, refresh and rollback each have their own endpoint, and applyMail chains
 * prepare then refresh in one call. Each handler returns the service's result map as the JSON
 * response.
 */
package alrelix.management.agent.mail.controller;

import alrelix.management.agent.mail.service.MailAgentService;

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
public class MailAgentController {

	@Autowired
	private MailAgentService mailAgentService;
	
	@Autowired
    private ServletContext servletContext;
	
	@RequestMapping(value = "/rest/configuration/retrieveMailInfo.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> retrieveMailInfo(@RequestBody Map<String, Object> serverInfo){
		// Fetched on every request; if no root context is registered this is null and reaches the
		// service as null.
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		// Only configFilePath is read from the body; a missing key makes toString throw
		// NullPointerException.
		HashMap<String, Object> result = mailAgentService.retrieveMailInfo(context, serverInfo.get("configFilePath").toString());
		
		return result;
	}
	
	@RequestMapping(value = "/rest/configuration/saveMailInfo.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> saveMailInfo(@RequestBody Map<String, Object> serverInfo){
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		// The full body map goes to the service, which picks the keys it needs.
		HashMap<String, Object> resultInfo = mailAgentService.saveMailInfo(context, serverInfo);
		
		return resultInfo;
	}
	
	/**
	 * Combines prepareMail and refreshMail: refresh runs only when prepare's result entry is
	 * exactly the string SUCCESS.
	 */
	@RequestMapping(value = "/rest/configuration/applyMail.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> applyMail(@RequestBody Map<String, Object> serverInfo){
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		HashMap<String, Object> resultInfo = mailAgentService.prepareMail(context, serverInfo);
		
		// The comparison is case-sensitive and needs a result entry, or toString throws
		// NullPointerException. With any other value, refresh is skipped and the caller gets
		// prepare's map. On success, that map is replaced, so the response holds only refresh's
		// result.
		if(resultInfo.get("result").toString().equals("SUCCESS"))
			resultInfo = mailAgentService.refreshMail(context, serverInfo);

		return resultInfo;
	}
	
	/**
	 * Runs the same prepare step as applyMail but stops there, so a client can check the result
	 * before calling refreshMail.
	 */
	@RequestMapping(value = "/rest/configuration/prepareMail.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> prepareMail(@RequestBody Map<String, Object> serverInfo){
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		HashMap<String, Object> result = mailAgentService.prepareMail(context, serverInfo);
		
		return result;
	}
	
	@RequestMapping(value = "/rest/configuration/refreshMail.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> refreshMail(@RequestBody Map<String, Object> serverInfo){
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		HashMap<String, Object> result = mailAgentService.refreshMail(context, serverInfo);
		return result;
	}
	
	/**
	 * Forwards the whole body to rollbackMail; the service decides what is restored.
	 */
	@RequestMapping(value = "/rest/configuration/rollbackMail.do", 
			method = RequestMethod.POST,
			consumes = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public Map<String, Object> rollbackMail(@RequestBody Map<String, Object> serverInfo){
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		
		HashMap<String, Object> result = mailAgentService.rollbackMail(context, serverInfo);
		return result;
	}
}
