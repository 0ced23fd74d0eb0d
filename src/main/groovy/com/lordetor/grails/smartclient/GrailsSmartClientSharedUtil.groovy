/*
 * Reads a domain class's static "smartclient" property as a Groovy Node tree and merges an
 * override tree into a base tree. getSmartClientConfig builds the tree under a node named
 * rootNode. mergeNodes walks the base node's children and recurses into an override child matched
 * by node name or by the child's name attribute. It removes each matched override, so only
 * unmatched overrides are appended afterward. Both arguments are changed in place.
 */
package com.lordetor.grails.smartclient

import org.apache.commons.logging.Log
import org.apache.commons.logging.LogFactory
import org.codehaus.groovy.grails.commons.GrailsClassUtils
import org.codehaus.groovy.grails.commons.GrailsDomainClass

public class GrailsSmartClientSharedUtil {

  private static final Log log = LogFactory.getLog(GrailsSmartClientSharedUtil)

  public static Boolean isSmartClientEnabled(GrailsDomainClass domainClass) {
    // Only checks that the static property exists, not what value it holds.
    return GrailsClassUtils.isStaticProperty(domainClass.clazz, "smartclient")
  }

  private static Node getSmartClientConfig(GrailsDomainClass domainClass) {
    def config = null

    def scConfig = GrailsClassUtils.getStaticPropertyValue(domainClass.clazz, "smartclient")

    if (scConfig != null) {
      // The property value is passed as the arguments of a node named rootNode; with no value the
      // method returns null.
      config = new NodeBuilder().invokeMethod('rootNode', scConfig)
    }

    return config
  }

  // Merges the override node into node, so that node ends up holding the combined configuration.
  private static Node mergeNodes(Node node, Node overrideNode) {
    // copy the attributes - the override attributes win
    if (node.attributes() instanceof Map) {
      node.attributes().putAll(overrideNode.attributes())
    } else {
      node.attributes = overrideNode.attributes()
    }

    // first recursively process the children before dealing with this node
    if (node.value() instanceof String || overrideNode.value() instanceof String) {
      // we can't handle merging nodes whose value is a String
      // e.g. field1: {}
      // so don't try to merge those, just overwrite the string; override child nodes replace a
      // String value, appended below
      node.setValue(overrideNode.value() instanceof String ? overrideNode.value() : [])
    } else {
      // Matched overrides are removed as this loop runs, so each override merges into at most one
      // base child.
      node.value().eachWithIndex { child, i ->
        def fieldName = child.name()
        // To match, either we are looking for a child/override node which has the same name
        // e.g. { field1: {...} } matches { field1: ...}

        // Or we are looking for a node that has no corresponding match for the name AND
        // the child has a name attribute
        // e.g. { field1: {...} } matches { field2: { name: field1, ...}, field3: {...} }

        def nextOverrideNodes = overrideNode.value().findAll {it.name() == fieldName}
        if (nextOverrideNodes.size() == 1) {
          mergeNodes(node.value()[i], nextOverrideNodes[0])
          // Removing the merged override keeps the append step below from adding it a second time.
          overrideNode.value().remove(nextOverrideNodes[0])
        } else if (nextOverrideNodes.size() == 0) {
          fieldName = child.attributes()?.name
          // Names are compared as strings, so a name attribute can match an override node's name.
          nextOverrideNodes = overrideNode.value().findAll {it.name().toString() == fieldName.toString()}
          if (nextOverrideNodes.size() == 1) {
            mergeNodes(node.value()[i], nextOverrideNodes[0])
            overrideNode.value().remove(nextOverrideNodes[0])
          }
        }
      }
    }

    // only merge override nodes if they are not a String (otherwise would get an exception)
    if (!(overrideNode.value() instanceof String)) {
      def newVal = node.value()
      log.debug "Node name: ${node.name()}"
      def fieldNodeMappings = ['DataSource' : 'field', 'ListGrid' : 'ListGridField', 'DynamicForm' : 'FormItem', 'DetailViewer' : 'DetailViewerField']
      // Under DataSource { fields { ... } }, an unmatched override node title {...} becomes
      // field(name: 'title') before it is appended.
      if (node.name() == 'fields' && fieldNodeMappings.containsKey(node.parent()?.name())) {
        String defaultLabel = fieldNodeMappings[node.parent()?.name()]

        //Need to push overridenode fields down to the fields child elements
        overrideNode.value().each({ overridingNode ->
          if (overridingNode != null) {
            // Overrides that already use the widget's field element name are appended unchanged.
            if (overridingNode.name() != defaultLabel) {
              overridingNode.attributes().put('name', overridingNode.name())
              overridingNode.name = defaultLabel
            }
            //Actually adding all equal named nodes
            newVal += overridingNode
          }
        })
      } else {
        overrideNode.value().each({ newNode ->
          if (newNode != null) {
            if (log.debugEnabled) {
              log.debug "overrideNode.value: $newNode"
            }
            newVal += newNode
          }
        })
      }
      if (log.debugEnabled) {
        log.debug "Calling node.setValue(): $newVal"
      }
      // The combined list holds the base children followed by the unmatched overrides.
      node.setValue(newVal)


    }

    return node

  }

}
