/*
 * Checks what the shared host generated: the .ds.groovy files, the XML attributes and validators
 * drawn from constraints and smartclient config, and the _AppDomainInfo listing. It also tests
 * mergeNodes on built nodes and the field type mapping of a plain class. outputDataSources is
 * tested on files the test writes itself.
 */
package com.lordetor.grails.smartclient

import org.codehaus.groovy.grails.commons.DefaultGrailsDomainClass
import org.junit.Test

class GenerationTest extends ExampleHostTestCase {

    private static Node xml(String path) {
        new XmlParser().parse(new File(host.dataSourceDir, path))
    }

    private static Map fields(Node dataSource) {
        // Fields are keyed by their name attribute; collectEntries keeps document order, which the
        // key-order assertion depends on.
        dataSource.fields.field.collectEntries { [it.@name, it] }
    }

    @Test
    void generatedDataSourcesCarryTheDomainClassAndItsSmartclientConfig() {
        // ds sits beside ds-xml in the work directory. Publisher, which has no smartclient
        // property, gets no file.
        assert new File(host.dataSourceDir.parentFile, 'ds').list().sort() ==
                ['Author.ds.groovy', 'Book.ds.groovy', 'BookSummary.ds.groovy', '_AppDomainInfo.ds.groovy', 'test_data']

        Node book = xml('Book.ds.xml')
        assert [book.@ID, book.@mappedBeanClass, book.@serverConstructor] == ['Book', 'example.Book', 'spring:grailsDatasourceBean']
        Map bookFields = fields(book)
        // The id comes first, then the declared properties, then the belongsTo author, and version
        // comes last.
        assert bookFields.keySet() as List == ['id', 'title', 'isbn', 'genre', 'pages', 'price', 'publisher', 'author', 'version']
        assert bookFields.id.@primaryKey == 'true' && bookFields.title.@required == 'true'
        assert bookFields.isbn.@title == 'ISBN' && bookFields.author.@fetchMode == 'JOIN'
        // min 1 and max 5000 become a single integerRange; XML attribute values are read back as
        // strings.
        assert bookFields.pages.validators.validator*.attributes() == [[type: 'integerRange', min: '1', max: '5000']]
        assert bookFields.genre.validators.validator.list.item*.text() == ['novel', 'poetry', 'essay']
        // min 0.0 gives floatRange and scale 2 gives floatPrecision, in that order.
        assert bookFields.price.validators.validator*.@type == ['floatRange', 'floatPrecision']
        // The creditCard constraint becomes a validator that calls validateCreditCard on a server
        // object.
        assert fields(xml('Author.ds.xml')).cardNumber.validators.validator.serverObject[0].@methodName == 'validateCreditCard'

        Map summaryFields = fields(xml('BookSummary.ds.xml'))
        // hidden is set only in BookSummary and does not appear in Book.
        assert summaryFields.price.@hidden == 'true' && bookFields.price.@hidden == null
    }

    @Test
    void appDomainInfoListsTheSmartclientEnabledDomainClasses() {
        Node info = xml('_AppDomainInfo.ds.xml')
        assert info.@clientOnly == 'true' && fields(info).keySet() == ['domainName'] as Set
        // Both enabled classes are listed by name, compared as a set because their order is not
        // fixed.
        assert xml('test_data/_AppDomainInfo.data.xml')._AppDomainInfo.domainName*.text() as Set == ['Book', 'Author'] as Set
    }

    @Test
    void mergeRules() {
        def builder = new NodeBuilder()
        Node base = builder.DataSource(ID: 'Base') {
            title('generated')
            fields {
                field(name: 'a', type: 'text')
                b(type: 'plain')
                field(name: 'b', type: 'text')
            }
        }
        Node override = builder.DataSource(ID: 'Other') {
            title('configured')
            fields {
                a(hidden: true)
                b(title: 'B')
                c(type: 'integer')
            }
        }
        // mergeNodes changes base in place: override's root attributes and text values replace
        // those of base. Override a matches field name='a', b matches the node named b and not
        // field b, and c matches nothing.
        GrailsSmartClientSharedUtil.mergeNodes(base, override)
        assert base.@ID == 'Other' && base.title[0].value() == 'configured'
        // By node name first; by name attribute when no node of that name exists.
        assert base.fields[0].children()*.attributes() == [[name: 'a', type: 'text', hidden: true],
                [type: 'plain', title: 'B'], [name: 'b', type: 'text'], [type: 'integer', name: 'c']]
        // Unmatched fields are appended as field elements.
        assert base.fields[0].children()*.name() == ['field', 'b', 'field', 'field']

        // A String value gives way to override child nodes, each taken once, and child nodes to an override String.
        Node texts = builder.DataSource { title('generated'); fields { field(name: 'a') } }
        GrailsSmartClientSharedUtil.mergeNodes(texts, builder.DataSource { title { text('configured') }; fields('none') })
        assert texts.title[0].children()*.name() == ['text'] && texts.fields[0].value() == 'none'
    }

    @Test
    void primitiveDecimalAndByteArrayPropertiesGetTheirFieldTypes() {
        // Measurement is wrapped directly, outside the host's compiled classes: double and float
        // map to float, and byte[] maps to binary.
        def measurement = new DefaultGrailsDomainClass(Measurement)
        assert ['weight', 'ratio', 'image'].collect {
            GrailsSmartClientDataSourceUtil.getFieldFromProperty(measurement, measurement.getPropertyByName(it)).type
        } == ['float', 'float', 'binary']
    }

    @Test
    void outputConvertsGroovyFilesAndCopiesTheRest() {
        File source = new File('target/output-test/ds')
        new File(source, 'test_data').mkdirs()
        new File(source, 'Note.ds.groovy').text = "DataSource(ID: 'Note') { fields { field(name: 'text') } }"
        new File(source, 'test_data/Note.data.groovy').text = "List { Note { text('hello') } }"
        new File(source, 'Plain.ds.xml').text = '<DataSource ID="Plain"/>'
        File dest = new File(source.parentFile, 'xml')
        // Groovy sources become XML with the extension swapped, including those in test_data, and
        // other files are copied unchanged.
        GrailsSmartClientDataSourceUtil.outputDataSources(source.path, dest.path)

        assert new XmlParser().parse(new File(dest, 'Note.ds.xml')).fields.field[0].@name == 'text'
        assert new XmlParser().parse(new File(dest, 'test_data/Note.data.xml')).Note.text*.text() == ['hello']
        assert new File(dest, 'Plain.ds.xml').text == '<DataSource ID="Plain"/>'
    }
}

class Measurement {
    Long id
    Long version
    double weight
    float ratio
    byte[] image
}
