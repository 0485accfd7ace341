/*
 * Keeps a replication node's settings in three mutable groups (node, master and slave) and moves
 * them to and from an XML file whose root element is config. The companion read parses the file
 * with SAX through SAXParserHandler. That handler fills a default-built instance by element name
 * alone, so the section an element sits in does not matter. read may then overwrite some settings
 * to make the node a master. save streams the same fields back out through a SAX transformer, one
 * element per value, and checkValid separately confirms that the redo and backup paths exist.
 */
package kd.bos.olapServer2.replication

import java.io.File
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.sax.SAXTransformerFactory
import javax.xml.transform.sax.TransformerHandler
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Each group starts from its constructor defaults, so any setting missing from a parsed file keeps
 * the value given here.
 */
class ReplicationConf(
    val _node: NodeConfig = NodeConfig(),
    val _master: MasterConfig = MasterConfig(),
    val _slave: SlaveConfig = SlaveConfig()
) {

    class NodeConfig(
        var serverID: Int = 1,
        var redoPath: String = System.getProperty("user.dir"),
        var redoKeepSegments: Int = 1024,
        var enableStat: Boolean = true,
        var vip: String = "127.0.0.1",
        var backupPath: String = System.getProperty("user.dir")
    ) {

    }

    /**
     * masterReplication defaults to true, so read treats a file with no masterReplication element
     * as an already configured master.
     */
    class MasterConfig(
        var masterReplication: Boolean = true,
        var bindPort: Int = 9090,
        var synSlavesID: ArrayList<Byte> = ArrayList(),
        var enableWriteDisk:Boolean =true
    ) {

    }

    class SlaveConfig(
        var slaveReplication: Boolean = false,
        var host: String = "127.0.0.1",
        var port: Int = 9090
    ) {

    }

    /**
     * Checks only that each path exists through Paths.toFile, not that it is a directory or
     * writable. read does not call this method.
     */
    fun checkValid() {
        val redoFile = Paths.toFile(_node.redoPath)
        if (!redoFile.exists()) {
            throw Res.getRuntimeException("redopath ${_node.redoPath} is not exists")
        }
        val backupFile = Paths.toFile(_node.backupPath)
        if (!backupFile.exists()) {
            throw Res.getRuntimeException("backupPath ${_node.backupPath} path is not exists")
        }
    }

    fun save(file: File) {
        val tf = SAXTransformerFactory.newInstance() as SAXTransformerFactory
        val hd = tf.newTransformerHandler()
        val trans = hd.transformer
        trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        trans.setOutputProperty(OutputKeys.INDENT, "yes")

        // The stream is closed only after endDocument, so the file is complete once save returns
        // normally.
        val fos = file.safeOutputStream()
        val sr = StreamResult(fos)
        hd.setResult(sr)
        // Sections are written in the order node, master, slave, all inside one config root.
        hd.startDocument()
        hd.startElement("", "", "config", null)

        writeNodeConfig(hd)
        writeMasterConfig(hd)
        writeSlaveConfig(hd)

        hd.endElement("", "", "config")
        hd.endDocument()
        fos.close()
    }

    /**
     * backupPath belongs to _node but is written in the slave section by writeSlaveConfig. Reading
     * still puts it back into _node, because the handler ignores the parent element.
     */
    private fun writeNodeConfig(hd: TransformerHandler) {
        hd.startElement("", "", "node", null)

        var content = "${_node.serverID}"
        writeNode(hd, "serverId", content)
        content = _node.redoPath
        writeNode(hd, "redoPath", content)
        content = "${_node.redoKeepSegments}"
        writeNode(hd, "redoKeepSegments", content)
        content = "${_node.enableStat}"
        writeNode(hd, "enableStat", content)
        content = _node.vip
        writeNode(hd, "vip", content)
        hd.endElement("", "", "node")
    }

    private fun writeMasterConfig(hd: TransformerHandler) {
        hd.startElement("", "", "master", null)

        var content = "${_master.bindPort}"
        writeNode(hd, "bindPort", content)

        content = "${_master.enableWriteDisk}"
        writeNode(hd, "enableWriteDisk", content)

        // Each ID gets its own synSlavesID element. An empty list writes none, and reading such a
        // file leaves the list empty.
        for (id in _master.synSlavesID) {
            content = "${id}"
            writeNode(hd, "synSlavesID", content)
        }

        content = "${_master.masterReplication}"
        writeNode(hd, "masterReplication", content)

        hd.endElement("", "", "master")
    }

    private fun writeSlaveConfig(hd: TransformerHandler) {
        hd.startElement("", "", "slave", null)

        var content = "${_slave.slaveReplication}"
        writeNode(hd, "slaveReplication", content)
        content = _slave.host
        writeNode(hd, "host", content)
        content = "${_slave.port}"
        writeNode(hd, "port", content)
        content = _node.backupPath
        writeNode(hd, "backupPath", content)

        hd.endElement("", "", "slave")
    }

    /**
     * Writes one leaf element with content as its only text. The transformer escapes characters
     * such as & and < on output.
     */
    private fun writeNode(hd: TransformerHandler, nodeName: String, content: String) {
        hd.startElement("", "", nodeName, null)
        val cs = content.toCharArray()
        hd.characters(cs, 0, cs.size)
        hd.endElement("", "", nodeName)
    }

    companion object {

        fun read(file: File, isAutoMaster: Boolean, rootPath: String): ReplicationConf {
            val spf = SAXParserFactory.newInstance()
            // With external general and parameter entities turned off, the parser does not load
            // outside files named in the document.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val sp = spf.newSAXParser()
            val replicationConf = ReplicationConf()
            sp.parse(file, SAXParserHandler(replicationConf))
            if (isAutoMaster) {
                val preMsg = "The service enabled auto masterNode"
                // The auto-master case applies only when both flags are false after parsing, which
                // requires the file to set masterReplication to false explicitly.
                if (replicationConf._slave.slaveReplication || replicationConf._master.masterReplication) {
                    //CASE1: replication already configured, keep it
                    println("$preMsg,keep original config")
                } else {
                    //CASE2: programmatically init master node
                    buildDefaultMaster(rootPath, replicationConf)
                    println("$preMsg,config master node success")
                }
            } else {
                //CASE3: single mode,disabled master node
                println("The service disabled auto masterNode,keep original config")
            }
            return replicationConf;
        }

        private fun buildDefaultMaster(rootPath: String, replicationConf: ReplicationConf) {
            val nodeConfMap = parseInitNodeConfig(replicationConf)
            // Values come from the reflected map as text. An absent or empty vip becomes
            // 127.0.0.1.
            replicationConf._node.vip = nodeConfMap["vip"].let {
                if (it.isNullOrEmpty()) {
                    "127.0.0.1"
                } else {
                    it
                }
            }

            replicationConf._node.redoPath = nodeConfMap["redoPath"].let {
                if (it.isNullOrEmpty()) {
                    // An empty or absent redoPath is replaced by rootPath joined with redoDir.
                    // That path is passed to FileTools.autoMakeDir before it is stored, and
                    // backupPath below does the same with backupDir.
                    Paths.get(rootPath, "redoDir").toString().apply {
                        FileTools.autoMakeDir(this)
                    }
                } else {
                    it
                }
            }

            replicationConf._node.backupPath = nodeConfMap["backupPath"].let {
                if (it.isNullOrEmpty()) {
                    Paths.get(rootPath, "backupDir").toString().apply {
                        FileTools.autoMakeDir(this)
                    }
                } else {
                    it
                }
            }

            // A bindPort that is not a number or is negative becomes 0. For example, "9090" stays
            // 9090, while "-1" or "abc" gives 0.
            replicationConf._master.bindPort = nodeConfMap["bindPort"].let {
                val port = it?.toIntOrNull()
                if (port == null || port < 0) {
                    0
                } else {
                    port
                }
            }
            // Setting both flags makes the node a master and not a slave, whatever the file said.
            replicationConf._master.masterReplication = true
            replicationConf._slave.slaveReplication = false
        }

        private fun parseInitNodeConfig(replicationConf: ReplicationConf): Map<String, String> {
            val configMap = HashMap<String, String>()
            initObjectFieldsMap(replicationConf._node, configMap)
            initObjectFieldsMap(replicationConf._master, configMap)
            return configMap
        }

        /**
         * Builds a name-to-text map by calling the getter of each declared field; for example,
         * field serverID is read through getServerID. Each value is stored through string
         * templating, so a list becomes text such as "[1, 2]". Fields whose names start with a
         * non-letter are skipped, and null values add no entry.
         */
        private fun initObjectFieldsMap(obj: Any, configMap: HashMap<String, String>) {
            for (field in obj.javaClass.declaredFields) {
                val fieldName = field.name
                val firstChar = fieldName[0]
                if ((firstChar in 'a'..'z') || (firstChar in 'A'..'Z')) {
                    val methodFieldName = fieldName.replaceFirst(firstChar, firstChar.uppercaseChar())
                    val method = obj.javaClass.getDeclaredMethod("get${methodFieldName}")
                    val value = method.invoke(obj)
                    value?.apply {
                        configMap[fieldName] = "$value"
                    }
                }
            }
        }


    }

    class SAXParserHandler(private val config: ReplicationConf) : DefaultHandler() {
        /**
         * trim is the accumulated text with leading and trailing whitespace removed. Both are
         * reset at each start tag, so a leaf element sees only its own text.
         */
        var trim = ""
        private var text = ""
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            text = ""
            trim = ""
        }

        /**
         * Joins the text since the latest start tag: the parser may split it, e.g. around "&amp;". Container end
         * tags such as node or master simply match no branch below.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            text += String(ch!!, start, length)
            trim = text.trim()
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            when (qName) {
                "serverId" -> {
                    // Number fields fall back when the text does not parse: serverId, bindPort and
                    // port fall back to 0, and redoKeepSegments falls back to 1024.
                    config._node.serverID = trim.toIntOrNull() ?: 0
                }
                "redoPath" -> {
                    // Paths are stored as trimmed text without any check, so an empty element
                    // leaves the path empty.
                    config._node.redoPath = trim
                }
                "redoKeepSegments" -> {
                    config._node.redoKeepSegments = trim.toIntOrNull() ?: 1024
                }
                "enableStat" -> {
                    // toBoolean gives true only for "true", ignoring case. Anything else,
                    // including an empty element, gives false.
                    config._node.enableStat = trim.toBoolean()
                }
                "backupPath" -> {
                    config._node.backupPath = trim
                }
                "vip" -> {
                    config._node.vip = trim
                }
                "bindPort" -> {
                    config._master.bindPort = trim.toIntOrNull() ?: 0
                }
                "synSlavesID" -> {
                    // A value outside the byte range does not parse; for example, 300 is added as
                    // 0.
                    config._master.synSlavesID.add(trim.toByteOrNull() ?: 0)
                }
                "enableWriteDisk" -> {
                    config._master.enableWriteDisk = trim.toBoolean()
                }
                "masterReplication" -> {
                    config._master.masterReplication = trim.toBoolean()
                }
                "slaveReplication" -> {
                    config._slave.slaveReplication = trim.toBoolean()
                }
                "host" -> {
                    config._slave.host = trim
                }
                "port" -> {
                    config._slave.port = trim.toIntOrNull() ?: 0
                }
            }
        }
    }

}
