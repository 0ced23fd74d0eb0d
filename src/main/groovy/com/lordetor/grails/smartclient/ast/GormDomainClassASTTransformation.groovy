/*
 * Adds a SmartClient JSON hook to Grails domain classes while they compile. For a source file
 * under a grails-app/domain directory, it takes the module's first class. If that class has a
 * static smartclient property and does not already implement IToJSON, it gains a toJSON method and
 * the IToJSON interface. The method body is compiled from a source template that switches JSON
 * rendering to the "smartclient" configuration.
 */
package com.lordetor.grails.smartclient.ast

import com.isomorphic.js.IToJSON
import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.MethodNode
import org.codehaus.groovy.ast.ModuleNode
import org.codehaus.groovy.ast.builder.AstBuilder
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.transform.ASTTransformation
import org.codehaus.groovy.transform.GroovyASTTransformation

@GroovyASTTransformation(phase=CompilePhase.CANONICALIZATION)
class GormDomainClassASTTransformation implements ASTTransformation {

    private final static String DOMAIN_DIR = "domain"
    private final static String GRAILS_APP_DIR = "grails-app"

    public void visit(ASTNode[] astNodes, SourceUnit sourceUnit) {
        ASTNode astNode = astNodes[0]

        if(!(astNode instanceof ModuleNode)) {
            return
        }

        ModuleNode moduleNode = (ModuleNode) astNode
        List classes = moduleNode.getClasses()

        if(classes.size()>0) {
            // Only the first class in the file is checked, so other classes declared in the same
            // file are never changed.
            def classNode = classes.get(0)

            if (isDomainClass(sourceUnit)) {
              if(shouldInjectClass(classNode)) {

                  // The method and the interface are added together, so the class gains the method
                  // that IToJSON names.
                  classNode.addMethod(makeToJsonMethod(classNode))
                  classNode.addInterface( new ClassNode(IToJSON))
              }
            }
        }

    }

    // Builds a toJSON method that renders the instance with the "smartclient" JSON configuration
    public MethodNode makeToJsonMethod(ClassNode classNode) {
        // The template declares a whole class with the target's package and simple name, so its
        // imports resolve JSON and JSTranslater for the method body.
        def ast = new AstBuilder().buildFromString(CompilePhase.INSTRUCTION_SELECTION, false, """
            package ${classNode.packageName}

            import com.isomorphic.js.IToJSON
            import com.isomorphic.js.JSTranslater
            import grails.converters.JSON

            class ${classNode.nameWithoutPackage} implements IToJSON {
                void toJSON(Writer out, JSTranslater translater) {
                    JSON.use("smartclient") {
                        def converter = new JSON(this)
                        converter.render(out)
                    }
                }
            }
        """)

        // Index 1 skips the statement block that comes first and takes the class node; toJSON is
        // its only declared method.
        return ast[1].methods[0]
    }

    // Injects only into classes with a static "smartclient" property that don't already implement IToJSON
    protected boolean shouldInjectClass(ClassNode classNode) {
      // Each later check runs only when the one before it passed, so the result is false as soon
      // as any check fails.
      Boolean shouldInject = classNode.hasProperty("smartclient")
      if(shouldInject) {
          shouldInject = classNode.getProperty("smartclient").isStatic()

          if(shouldInject) {
            shouldInject = !classNode.implementsInterface(new ClassNode(IToJSON))
          }
      }

      return shouldInject
    }

    // True when the source file lies below a grails-app/domain directory
    protected boolean isDomainClass(SourceUnit sourceNode) {
      String sourcePath = sourceNode.getName()
      def f = new File(sourcePath)

      File parentParent
      // Checks every ancestor directory: for /app/grails-app/domain/com/Book.groovy, "domain" sits
      // directly under "grails-app", so the result is true.
      for (File parent = f.getParentFile(); parent != null; parent = parentParent) {
          parentParent = parent.getParentFile()
          if (parent.getName().equals(DOMAIN_DIR) && parentParent != null && parentParent.getName().equals(GRAILS_APP_DIR)) {
              return true
          }
      }

      return false
    }
}
