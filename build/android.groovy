// Runs inside Maven (gmavenplus) at generate-sources, doing what the Android Gradle plugin would:
// puts each AAR's classes.jar on the class paths, builds the resources with Debian's aapt into
// the resource apk that Robolectric loads (with R classes for the libraries; src/main's R.java
// stays the app's R) and compiles the core's JNI bridge of stubs/native with gcc.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def run = { List command ->
    def process = new ProcessBuilder(command*.toString()).redirectErrorStream(true).start()
    def output = process.inputStream.text
    if (process.waitFor() != 0) throw new IllegalStateException("${command[0]} failed:\n$output")
}
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
handler.language = 'java'
def resources = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}-${artifact.artifactId}-${artifact.version}")
    if (!dir.exists()) {
        new ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def file = new File(dir, entry.name)
                file.parentFile.mkdirs()
                file.bytes = zip.getInputStream(entry).bytes
            }
        }
        // aapt v1 refuses <id name="x"/> and the API 31 attribute android:lStar.
        if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                def text = file.text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replace('<attr name="android:lStar"/>', '')
                if (fixed != text) file.text = fixed
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) classes = new File(target, 'aar/empty.jar').with { it.parentFile.mkdirs(); if (!it.exists()) new java.util.jar.JarOutputStream(new FileOutputStream(it)).close(); it }
    artifact.file = classes
    artifact.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resources << res
    def name = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (name != 'io.github.quatetix.calendar') packages << name
}

def generated = new File(target, 'generated-sources/r')
generated.deleteDir()
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
    '-M', new File(base, 'src/main/AndroidManifest.xml'),
    '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-J', generated, '-F', new File(target, 'resources.ap_'),
    '--extra-packages', packages.join(':'), '-S', new File(base, 'src/main/res')]
resources.each { command += ['-S', it] }
run(command)
new File(generated, 'io/github/quatetix/calendar/R.java').delete()
def core = new File(generated, 'androidx/core/R.java')
def lStar = (core.text =~ /ColorStateListItem_lStar\s*=\s*(\d+);/)[0][1]
core.text = core.text.replaceFirst(/(ColorStateListItem_lStar\s*=\s*\d+;)/, '$1 public static final int ColorStateListItem_android_lStar = ' + lStar + ';')
project.addCompileSourceRoot(generated.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}\n" +
    "android_resource_apk=${new File(target, 'resources.ap_').absolutePath}\n" +
    "android_custom_package=io.github.quatetix.calendar\n"

def bridge = new File(base, 'stubs/native/aurora_calendar_client.c')
if (bridge.exists()) {
    def java = System.getProperty('java.home')
    new File(target, 'native').mkdirs()
    run(['gcc', '-shared', '-fPIC', '-O2', '-Wall', '-Werror', "-I$java/include", "-I$java/include/linux",
        '-o', new File(target, 'native/libaurora_calendar_client.so'), bridge])
}

// Open-Meteo's stand-in (stubs/weather): its key, a trust store with its certificate and a hosts file, named in surefire's argLine.
def weather = new File(target, 'weather')
if (!new File(weather, 'trust.p12').exists()) {
    weather.mkdirs()
    def keytool = { List args -> run(["${System.getProperty('java.home')}/bin/keytool"] + args + ['-alias', 'open-meteo', '-storepass', 'open-meteo', '-storetype', 'PKCS12', '-noprompt']) }
    keytool(['-genkeypair', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650', '-dname', 'CN=api.open-meteo.com', '-keystore', new File(weather, 'open-meteo.p12'),
        '-ext', 'SAN=dns:api.open-meteo.com,dns:geocoding-api.open-meteo.com,dns:localhost,ip:127.0.0.1'])
    keytool(['-exportcert', '-keystore', new File(weather, 'open-meteo.p12'), '-file', new File(weather, 'open-meteo.crt')])
    keytool(['-importcert', '-keystore', new File(weather, 'trust.p12'), '-file', new File(weather, 'open-meteo.crt')])
}
// With a hosts file the JVM resolves only its names, so the machine's own name is listed too.
new File(weather, 'hosts').text = ['api.open-meteo.com', 'geocoding-api.open-meteo.com', 'localhost', InetAddress.localHost.hostName].collect { "127.0.0.1 $it\n" }.join()
