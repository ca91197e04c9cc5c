/*
 * Stand-in for the vSphere Web Client host: starts the vCenter and NAS stand-ins, hands the reference
 * service to the plug-in through a parent Spring context, loads the plug-in's own context
 * (META-INF/spring/bundle-context.xml) and serves it on Jetty at 127.0.0.1:
 *   /services/*                  the plug-in's ServicesController (DispatcherServlet)
 *   /remoting/{bean}/{method}    POST a JSON array of arguments: what the Flex UI does through BlazeDS remoting;
 *                                a failure goes through the ExceptionTranslator bean as the Flex message broker does
 *   /data                        POST a RequestSpec JSON: the data service, asking the DataProviderAdapter beans by @type
 *   /control/{action}            powerOn?vm=, powerOff?vm=, migrate?vm=&datastore=, createVm?name=&datastore=[&host=]
 * System property: vwcp.host.port (default 8090; 0 picks a free port).
 */
package com.zendavel.stubs.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.GsonBuilder;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.zendavel.stubs.nas.NasStandIn;
import com.zendavel.stubs.vcenter.VCenter;

public class HostExample {
	private final ReferenceService _refService = new ReferenceService();
	private XmlWebApplicationContext _pluginContext;
	private Server _server;
	private final Gson _gson = new GsonBuilder().registerTypeAdapter(Constraint.class, (JsonDeserializer<Constraint>) (json, t, ctx) -> {
		// the Web Client's constraint kinds, told apart by their fields
		JsonObject o = json.getAsJsonObject();
		Constraint c;
		if (o.has("target")) {
			ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
			oc.target = _refService.getReference(o.get("target").getAsString());
			c = oc;
		} else if (o.has("propertyName")) {
			c = ctx.deserialize(o, PropertyConstraint.class);
		} else if (o.has("nestedConstraints")) {
			CompositeConstraint cc = ctx.deserialize(o, CompositeConstraint.class);
			c = cc;
		} else {
			c = new Constraint();
		}
		c.targetType = o.has("targetType") ? o.get("targetType").getAsString() : null;
		return c;
	}).create();

	/** Starts the stand-ins, the plug-in's context and Jetty; returns the port. */
	public int start(int port) throws Exception {
		NasStandIn.start();
		VCenter.get();
		GenericApplicationContext hostContext = new GenericApplicationContext();
		hostContext.registerBean("vimObjectReferenceService", ReferenceService.class, () -> _refService);
		hostContext.refresh();
		_pluginContext = new XmlWebApplicationContext();
		_pluginContext.setParent(hostContext);
		_pluginContext.setConfigLocation("classpath:META-INF/spring/bundle-context.xml");

		_server = new Server();
		ServerConnector connector = new ServerConnector(_server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		_server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler();
		ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(_pluginContext));
		dispatcher.setInitOrder(0);
		handler.addServlet(dispatcher, "/");
		handler.addServlet(new ServletHolder(new Remoting()), "/remoting/*");
		handler.addServlet(new ServletHolder(new Data()), "/data");
		handler.addServlet(new ServletHolder(new Control()), "/control/*");
		_server.setHandler(handler);
		_server.start();
		return connector.getLocalPort();
	}

	public void stop() throws Exception {
		_server.stop();
		_pluginContext.close();
		NasStandIn.stop();
	}

	public XmlWebApplicationContext getPluginContext() { return _pluginContext; }

	public ReferenceService getReferenceService() { return _refService; }

	private void _json(HttpServletResponse resp, int status, Object body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(_gson.toJson(body));
	}

	/** A service bean by its bean name, or by the simple name of its class or one of its interfaces. */
	private Object _bean(String name) {
		if (_pluginContext.containsBean(name)) {
			return _pluginContext.getBean(name);
		}
		for (String beanName : _pluginContext.getBeanDefinitionNames()) {
			Object bean = _pluginContext.getBean(beanName);
			if (bean.getClass().getSimpleName().equals(name)) {
				return bean;
			}
			for (Class<?> itf : bean.getClass().getInterfaces()) {
				if (itf.getSimpleName().equals(name)) {
					return bean;
				}
			}
		}
		return null;
	}

	/** Calls a service bean's method with the JSON array's elements as arguments, as BlazeDS remoting does. */
	class Remoting extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
			Object bean = path.length == 2 ? _bean(path[0]) : null;
			JsonArray args = _gson.fromJson(req.getReader(), JsonArray.class);
			int argc = args == null ? 0 : args.size();
			Method method = null;
			if (bean != null) {
				for (Method m : bean.getClass().getMethods()) {
					if (m.getName().equals(path[1]) && m.getParameterCount() == argc) {
						method = m;
					}
				}
			}
			if (method == null) {
				_json(resp, 404, java.util.Collections.singletonMap("message", "No such destination or method: " + req.getPathInfo()));
				return;
			}
			Type[] types = method.getGenericParameterTypes();
			Object[] values = new Object[argc];
			for (int i = 0; i < argc; i++) {
				values[i] = _gson.fromJson(args.get(i), types[i]);
			}
			try {
				_json(resp, 200, method.invoke(bean, values));
			} catch (InvocationTargetException e) {
				_json(resp, 500, _translate(e.getCause()));
			} catch (Exception e) {
				_json(resp, 500, _translate(e));
			}
		}
	}

	/** What the Flex message broker sends the UI: the ExceptionTranslator bean's MessageException. */
	private Map<String, Object> _translate(Throwable t) {
		Map<String, Object> fault = new HashMap<>();
		for (org.springframework.flex.core.ExceptionTranslator translator : _pluginContext.getBeansOfType(org.springframework.flex.core.ExceptionTranslator.class).values()) {
			if (translator.handles(t.getClass())) {
				flex.messaging.MessageException me = translator.translate(t);
				fault.put("code", me.getCode());
				fault.put("message", me.getMessage());
				fault.put("details", me.getDetails());
				fault.put("rootCause", me.getRootCause() == null ? null : me.getRootCause().toString());
				return fault;
			}
		}
		fault.put("message", t.toString());
		return fault;
	}

	/** The data service: each query goes to the DataProviderAdapter beans whose @type is its constraint's target type. */
	class Data extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			RequestSpec request = _gson.fromJson(req.getReader(), RequestSpec.class);
			List<ResultSet> results = new ArrayList<>();
			try {
				for (QuerySpec query : request.querySpec) {
					String targetType = _targetType(query.resourceSpec.constraint);
					RequestSpec one = new RequestSpec();
					one.querySpec = new QuerySpec[] { query };
					for (DataProviderAdapter adapter : _pluginContext.getBeansOfType(DataProviderAdapter.class).values()) {
						type t = adapter.getClass().getAnnotation(type.class);
						if (t != null && t.value().equals(targetType)) {
							Response r = adapter.getData(one);
							for (ResultSet rs : r.resultSet) {
								results.add(rs);
							}
						}
					}
				}
			} catch (Exception e) {
				_json(resp, 500, java.util.Collections.singletonMap("message", e.toString()));
				return;
			}
			Response response = new Response();
			response.resultSet = results.toArray(new ResultSet[0]);
			_json(resp, 200, response);
		}
	}

	private String _targetType(Constraint c) {
		if (c instanceof ObjectIdentityConstraint) {
			return _refService.getResourceObjectType(((ObjectIdentityConstraint) c).target);
		}
		if (c instanceof CompositeConstraint && c.targetType == null && ((CompositeConstraint) c).nestedConstraints.length > 0) {
			return _targetType(((CompositeConstraint) c).nestedConstraints[0]);
		}
		return c.targetType;
	}

	/** Plays a user acting in vCenter: powers a VM on or off, migrates it, or creates one. */
	class Control extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			VCenter vc = VCenter.get();
			String action = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
			try {
				Object result = true;
				if (action.equals("powerOn")) {
					vc.powerOn(req.getParameter("vm"));
				} else if (action.equals("powerOff")) {
					vc.powerOff(req.getParameter("vm"));
				} else if (action.equals("migrate")) {
					vc.migrate(req.getParameter("vm"), req.getParameter("datastore"));
				} else if (action.equals("createVm")) {
					result = vc.createVm(req.getParameter("name"), req.getParameter("datastore"), req.getParameter("host"));
				} else {
					_json(resp, 404, java.util.Collections.singletonMap("message", "Unknown action: " + action));
					return;
				}
				_json(resp, 200, result);
			} catch (RuntimeException e) {
				_json(resp, 400, java.util.Collections.singletonMap("message", e.getMessage()));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		HostExample host = new HostExample();
		int port = host.start(Integer.getInteger("vwcp.host.port", 8090));
		System.out.println("vSphere Web Client host example at http://127.0.0.1:" + port + "/ (services at /services/*)");
	}
}
