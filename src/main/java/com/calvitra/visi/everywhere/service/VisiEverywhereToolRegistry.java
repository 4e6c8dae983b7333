/*
 * Collects every VisiEverywhereTool bean once, turns their @Tool methods into Spring AI callbacks
 * keyed by tool name, and beside that builds two reflective indexes: the scope params each tool
 * method declares and the names of the write tools. All three indexes come from the same bean list
 * and the same isToolMethod filter, so their keys can be compared. The constructor cross-checks
 * callbacks against scope metadata and then every catalog page, failing startup on any mismatch.
 * At request time resolve drops withheld or unknown names and wraps each callback twice: the inner
 * wrapper binds the caller's request context for the call, and the outer one logs the output and
 * fences it.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;
import com.calvitra.visi.everywhere.dto.VisiToolScope;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.execution.ToolExecutionException;
import org.springframework.ai.tool.metadata.ToolMetadata;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.ai.tool.support.ToolUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * Builds the tool set a page's conversation runs against. Tools are Spring beans implementing
 * {@link VisiEverywhereTool}; they are indexed by the name the model calls, and an
 * {@link VisiPageDefinition} names the ones it wants.
 *
 * <p>Validation is strict: two tools answering to one name, a tool without scope metadata, or a
 * page that names an unregistered tool or does not match its tools' scope fails startup.
 *
 * <p>Resolved {@link ToolCallback}s run under the request context carried in the tool context and
 * pass their output through a {@link VisiDataFence}.
 */
@Service
@Slf4j
public class VisiEverywhereToolRegistry {

	/** Unscoped callbacks for every registered tool, by tool name. */
	private final Map<String, ToolCallback> callbacksByName;
	/** The request params each tool reads, per {@link VisiScopeParams}. */
	private final Map<String, Set<String>> scopeParamsByToolName;
	/** Names of the {@link com.calvitra.visi.everywhere.service.VisiWriteTool write} tools. */
	private final Set<String> writeToolNames;

	public VisiEverywhereToolRegistry(ObjectProvider<VisiEverywhereTool> toolProvider, VisiPageCatalog pageCatalog) {
		// The bean list is taken once so that all three indexes below describe exactly the same
		// set of tools.
		List<VisiEverywhereTool> tools = toolProvider.stream().toList();
		// Collectors.toUnmodifiableMap throws IllegalStateException on a repeated key, so two tool
		// methods answering to one name fail startup here, before the other indexes are built.
		this.callbacksByName = indexByToolName(tools);
		this.scopeParamsByToolName = indexScopeParamsByToolName(tools);
		this.writeToolNames = indexWriteToolNames(tools);
		// Runs only after both indexes exist, because it compares their key sets.
		rejectUndescribedTools();
		// Comes last because conformanceViolations reads both callbacksByName and
		// scopeParamsByToolName.
		rejectNonConformingPages(pageCatalog);
		log.info("Visi Everywhere registered {} tool(s): {}", callbacksByName.size(), registeredToolNames());
	}

	/** Resolves the tools {@code definition} names, each passing its output through {@code fence}. */
	public ToolCallback[] resolve(VisiPageDefinition definition, VisiDataFence fence) {
		// Defaults to allowing writes, so write tools the page names are included.
		return resolve(definition, fence, true);
	}

	/**
	 * The tools {@code definition} names, each passing its output through {@code fence}. When writes
	 * are not allowed the write tools are withheld from the model's tool list.
	 */
	public ToolCallback[] resolve(VisiPageDefinition definition, VisiDataFence fence, boolean writesAllowed) {
		if (definition == null) {
			return new ToolCallback[0];
		}
		// The write filter runs before lookup, so a withheld write tool is neither looked up nor
		// warned about. Unknown names come back null from lookup and are dropped. Output order
		// follows definition.toolNames(). The fence wraps the context binder, so the captured
		// context is already restored when fence.wrap runs.
		return definition.toolNames().stream()
				.filter(toolName -> writesAllowed || !writeToolNames.contains(toolName))
				.map(toolName -> lookup(definition.pageId(), toolName))
				.filter(Objects::nonNull)
				.map(VisiEverywhereToolRegistry::withCallerContext)
				.map(callback -> withFencedOutput(callback, fence))
				.toArray(ToolCallback[]::new);
	}

	/**
	 * Re-establishes the {@link ContextManager} request context carried in the tool context for the
	 * duration of one tool call, restoring the thread's previous context afterwards.
	 */
	private static ToolCallback withCallerContext(ToolCallback delegate) {
		return new ToolCallback() {

			@Override
			public ToolDefinition getToolDefinition() {
				return delegate.getToolDefinition();
			}

			@Override
			public ToolMetadata getToolMetadata() {
				return delegate.getToolMetadata();
			}

			@Override
			public String call(String toolInput) {
				// The one-argument call has no tool context to read a scope from, so it passes
				// straight through without binding anything.
				return delegate.call(toolInput);
			}

			@Override
			public String call(String toolInput, ToolContext toolContext) {
				Context captured = capturedContext(toolContext);
				// With no scope bound, the call runs under whatever context the thread already
				// holds, and nothing is saved or restored.
				if (captured == null) {
					return delegate.call(toolInput, toolContext);
				}
				// The thread's own context is saved so the finally block can put it back even when
				// the delegate throws. Clearing when there was none keeps the captured context
				// from staying on a reused thread.
				Context previous = ContextManager.getContext();
				try {
					ContextManager.setContext(captured);
					return delegate.call(toolInput, toolContext);
				} finally {
					if (previous != null) {
						ContextManager.setContext(previous);
					} else {
						ContextManager.clearContext();
					}
				}
			}
		};
	}

	/** Passes a callback's output through {@code fence}. */
	private static ToolCallback withFencedOutput(ToolCallback delegate, VisiDataFence fence) {
		return new ToolCallback() {

			@Override
			public ToolDefinition getToolDefinition() {
				return delegate.getToolDefinition();
			}

			@Override
			public ToolMetadata getToolMetadata() {
				return delegate.getToolMetadata();
			}

			@Override
			public String call(String toolInput) {
				// The tool name is read from the delegate's definition and used only for the log
				// lines.
				return fenced(fence, delegate.getToolDefinition().name(), toolInput, () -> delegate.call(toolInput));
			}

			@Override
			public String call(String toolInput, ToolContext toolContext) {
				return fenced(fence, delegate.getToolDefinition().name(), toolInput, () -> delegate.call(toolInput, toolContext));
			}
		};
	}

	/**
	 * Runs one call, logging its input at {@code debug}. A {@code ToolExecutionException} caused by a
	 * runtime exception is returned to the model as fenced text rather than thrown.
	 */
	private static String fenced(VisiDataFence fence, String toolName, String toolInput, Supplier<String> call) {
		log.debug("Visi Everywhere tool {} called with {}", toolName, toolInput);
		try {
			// Normal output and a refused call's message are both wrapped under the same
			// "tool-output" label, so the model sees both in one form.
			return logged(toolName, fence.wrap("tool-output", call.get()));
		} catch (ToolExecutionException e) {
			// Only a ToolExecutionException whose cause is a RuntimeException becomes model-facing
			// text. One with a checked cause or no cause is rethrown, and every other exception
			// type propagates untouched.
			if (e.getCause() instanceof RuntimeException cause) {
				log.debug("Visi Everywhere tool {} refused: {}", toolName, cause.getMessage());
				return logged(toolName, fence.wrap("tool-output", modelFacingMessage(e, cause)));
			}
			throw e;
		}
	}

	/** Logs a tool's output length at {@code debug} and its body at {@code trace}. */
	private static String logged(String toolName, String output) {
		// The output here is already fenced, so the logged length includes whatever fence.wrap
		// added.
		log.debug("Visi Everywhere tool {} returned {} chars", toolName, output.length());
		log.trace("Visi Everywhere tool {} returned {}", toolName, output);
		return output;
	}

	/**
	 * The exception's own message when it has one; otherwise a lead naming the tool and the type of
	 * the cause.
	 */
	private static String modelFacingMessage(ToolExecutionException e, RuntimeException cause) {
		String message = e.getMessage();
		// For example, a blank message from tool list_hits with an IllegalArgumentException cause
		// gives "Exception occurred in tool: list_hits (IllegalArgumentException)".
		return message != null && !message.isBlank()
				? message
				: "Exception occurred in tool: " + e.getToolDefinition().name() + " (" + cause.getClass().getSimpleName() + ")";
	}

	/** The request {@link Context} a tool call is answering, or null when none was bound. */
	private static Context capturedContext(ToolContext toolContext) {
		// The value is read under the "visiEverywhereScope" key. A missing key, a null tool
		// context or a value of any other type all give null, which makes the call run unbound.
		Object value = toolContext == null ? null : toolContext.getContext().get("visiEverywhereScope");
		return value instanceof VisiToolScope scope ? scope.requestContext() : null;
	}

	/** Names of every registered tool. */
	public Set<String> registeredToolNames() {
		// Both map kinds built by indexByToolName are unmodifiable, so callers cannot change the
		// registry through this key set.
		return callbacksByName.keySet();
	}

	/**
	 * Returns null for an unknown name after logging a warning; resolve filters that null out.
	 */
	private ToolCallback lookup(String pageId, String toolName) {
		ToolCallback callback = callbacksByName.get(toolName);
		if (callback == null) {
			log.warn("Page '{}' names tool '{}', which is not registered - dropping it", pageId, toolName);
		}
		return callback;
	}

	/**
	 * Indexes every {@code @Tool} on every registered object by the name the model sees. One tool
	 * object may declare several methods.
	 */
	private static Map<String, ToolCallback> indexByToolName(List<VisiEverywhereTool> tools) {
		// With no tool beans the index is an empty map and no provider is built.
		if (tools.isEmpty()) {
			return Map.of();
		}
		ToolCallback[] callbacks = MethodToolCallbackProvider.builder()
				.toolObjects(tools.toArray())
				.build()
				.getToolCallbacks();
		// Each callback is keyed by the name in its ToolDefinition, which is the name the model
		// calls.
		return Arrays.stream(callbacks)
				.collect(Collectors.toUnmodifiableMap(callback -> callback.getToolDefinition().name(), Function.identity()));
	}

	/**
	 * Problems with naming {@code definition}'s tools, as page-free descriptions; empty when it
	 * conforms. Unregistered tools are reported first; otherwise every param a tool reads that the
	 * page does not require, and every required param that none of its tools reads.
	 */
	public List<String> conformanceViolations(VisiPageDefinition definition) {
		// A page naming no tools gets this single violation, and no registry lookups are made.
		if (definition.toolNames().isEmpty()) {
			return List.of("names no tools");
		}

		List<String> unregistered = definition.toolNames().stream()
				.filter(toolName -> !callbacksByName.containsKey(toolName))
				.map(toolName -> "names tool '" + toolName + "', which is not registered")
				.toList();
		// The scope check is skipped while any name is unregistered, because such a name has no
		// scope entry to compare against.
		if (!unregistered.isEmpty()) {
			return unregistered;
		}

		return scopeViolations(definition);
	}

	/** The drift between the scope {@code definition}'s tools read and the scope it requires. */
	private List<String> scopeViolations(VisiPageDefinition definition) {
		// read gathers every param any of the page's tools reads, so the second pass can find
		// required params that no tool reads.
		Set<String> read = new TreeSet<>();
		List<String> violations = new ArrayList<>();

		for (String toolName : definition.toolNames()) {
			// Each tool's params are sorted so the messages come out in a fixed order. For
			// example, a page requiring {x} that names tool t reading {x, y} gets one violation
			// for y. If the page also required z, a second violation would follow from the loop
			// below.
			for (String param : new TreeSet<>(scopeParamsByToolName.getOrDefault(toolName, Set.of()))) {
				read.add(param);
				if (!definition.requiredParams().contains(param)) {
					violations.add("names tool '" + toolName + "', which reads '" + param + "', a param the page does not require");
				}
			}
		}

		// Violations for required params that no tool reads come after all the per-tool ones, in
		// the order requiredParams iterates.
		definition.requiredParams().stream()
				.filter(param -> !read.contains(param))
				.forEach(param -> violations.add("requires '" + param + "', which none of its tools reads"));

		return violations;
	}

	/**
	 * The params each tool reads, taken from its {@code @VisiScopeParams} and keyed by tool name.
	 * Every tool method must declare them; startup fails listing those that do not.
	 */
	private static Map<String, Set<String>> indexScopeParamsByToolName(List<VisiEverywhereTool> tools) {
		Map<String, Set<String>> byToolName = new LinkedHashMap<>();
		List<String> undeclared = new ArrayList<>();
		for (VisiEverywhereTool tool : tools) {
			// The target class is used so that annotations on the real class are found when the
			// bean is a proxy.
			Class<?> targetClass = AopUtils.getTargetClass(tool);
			for (Method method : ReflectionUtils.getDeclaredMethods(targetClass)) {
				// Uses the same filter as indexWriteToolNames, so every index keys on the same set
				// of methods.
				if (!isToolMethod(method)) {
					continue;
				}
				VisiScopeParams declared = AnnotationUtils.findAnnotation(method, VisiScopeParams.class);
				if (declared == null) {
					// Offenders are collected instead of thrown one at a time, so a single failure
					// lists every undeclared method, sorted.
					undeclared.add(targetClass.getSimpleName() + "#" + method.getName());
					continue;
				}
				// Set.of throws IllegalArgumentException when the annotation repeats a param. A
				// repeated tool name cannot overwrite an entry here because indexByToolName has
				// already rejected duplicate names.
				byToolName.put(ToolUtils.getToolName(method), Set.copyOf(Set.of(declared.value())));
			}
		}
		if (!undeclared.isEmpty()) {
			throw new IllegalStateException("Visi Everywhere tools declare no @VisiScopeParams: " + String.join(", ", new TreeSet<>(undeclared)));
		}
		return byToolName;
	}

	/** Whether {@code definition} names a tool that writes. */
	public boolean declaresAWriteTool(VisiPageDefinition definition) {
		// A null definition names nothing, so it gives false.
		return definition != null && definition.toolNames().stream().anyMatch(writeToolNames::contains);
	}

	/** The names of every tool whose method carries {@link VisiWriteTool}. */
	private static Set<String> indexWriteToolNames(List<VisiEverywhereTool> tools) {
		Set<String> names = new LinkedHashSet<>();
		for (VisiEverywhereTool tool : tools) {
			Class<?> targetClass = AopUtils.getTargetClass(tool);
			for (Method method : ReflectionUtils.getDeclaredMethods(targetClass)) {
				// A write tool needs both marks: it must pass isToolMethod and carry
				// VisiWriteTool.
				if (isToolMethod(method) && AnnotationUtils.findAnnotation(method, VisiWriteTool.class) != null) {
					names.add(ToolUtils.getToolName(method));
				}
			}
		}
		return Set.copyOf(names);
	}

	/**
	 * Whether {@code method} is an operation the model may call: a user-declared {@code @Tool} method
	 * that does not return a functional type. Every index in this class keys on this.
	 */
	private static boolean isToolMethod(Method method) {
		// If this accepts a method the callback provider does not turn into a callback, or the
		// reverse, the difference surfaces in rejectUndescribedTools.
		return ReflectionUtils.USER_DECLARED_METHODS.matches(method)
				&& AnnotationUtils.findAnnotation(method, Tool.class) != null
				&& !isFunctionalType(method.getReturnType());
	}

	/** Whether {@code returnType} is a {@link Function}, {@link Supplier} or {@link Consumer}. */
	private static boolean isFunctionalType(Class<?> returnType) {
		return Function.class.isAssignableFrom(returnType)
				|| Supplier.class.isAssignableFrom(returnType)
				|| Consumer.class.isAssignableFrom(returnType);
	}

	private void rejectUndescribedTools() {
		// missing holds callbacks with no scope entry, and extra holds scope entries with no
		// callback. A tool method without the annotation has already thrown, so these are
		// non-empty only when the two reflective passes disagree on names.
		Set<String> missing = new LinkedHashSet<>(callbacksByName.keySet());
		missing.removeAll(scopeParamsByToolName.keySet());
		Set<String> extra = new LinkedHashSet<>(scopeParamsByToolName.keySet());
		extra.removeAll(callbacksByName.keySet());

		if (missing.isEmpty() && extra.isEmpty()) {
			return;
		}
		throw new IllegalStateException(
				"Visi Everywhere scope metadata does not match the registered tools - registered without metadata: "
						+ new TreeSet<>(missing) + ", metadata without a registered tool: " + new TreeSet<>(extra));
	}

	private void rejectNonConformingPages(VisiPageCatalog pageCatalog) {
		// Every page is checked before anything is thrown, and each violation is prefixed with its
		// page id, for example "p -> names no tools".
		List<String> violations = pageCatalog.all().stream()
				.flatMap(definition -> conformanceViolations(definition).stream()
						.map(violation -> definition.pageId() + " -> " + violation))
				.toList();
		if (!violations.isEmpty()) {
			throw new IllegalStateException("Visi Everywhere pages do not conform: " + String.join(", ", violations));
		}
	}
}
