/*
 * Adds the JSTranslater interface to Grails domain classes during compilation. The Grails
 * injection hook that receives a generator context does the work. The other two hooks only print
 * that they were called. shouldInject accepts every source, so no domain class file is skipped.
 */
package com.lordetor.grails.smartclient;

import com.isomorphic.js.JSTranslater;

import java.net.URL;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.grails.compiler.injection.GrailsDomainClassInjector;

public class JSInterfaceInjector implements GrailsDomainClassInjector{
	public void performInjectionOnAnnotatedEntity(ClassNode classNode) {
		System.out.println("JSInterfaceInjector.performInjectionOnAnnotatedEntity() called");
	}

	public void performInjection(SourceUnit source, GeneratorContext context,
			ClassNode classNode) {

		// Only this overload changes the class, by adding JSTranslater to the interfaces the
		// compiled class declares.
		classNode.addInterface(ClassHelper.make(JSTranslater.class));
		
		System.out.println("JSInterfaceInjector.performInjection() called");
	}

	public void performInjection(SourceUnit source, ClassNode classNode) {
		System.out.println("JSInterfaceInjector.performInjection2() called");
	}

	public boolean shouldInject(URL url) {
		// Returning true for any URL means injection is attempted for every source file offered.
		return true;
	}
}
