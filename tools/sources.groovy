// Runs inside Maven (gmavenplus-plugin:execute, phase generate-sources); bound: project, log.
// Gathers the source folders (${build.source.dirs}) into one tree, target/build-src, less
// the files listed in ${build.excluded.sources} (paths from the project's root), for kotlinc and
// javac alike: kotlin-maven-plugin has no excludes of its own.
import java.nio.file.Files
import java.nio.file.StandardCopyOption

def list = { String k -> (project.properties[k] ?: '').toString().split(/[,\s]+/).findAll { it } }
File base = project.basedir
File out = new File(project.build.directory, 'build-src')
Set<String> excluded = list('build.excluded.sources').collect { new File(base, it).canonicalPath } as Set
excluded.each { if (!new File(it).file) log.warn("sources.groovy: excluded file not found: ${it}") }
out.deleteDir(); out.mkdirs()
int copied = 0
list('build.source.dirs').collect { new File(base, it) }.each { File dir ->
    if (!dir.directory) throw new IllegalStateException("missing source folder ${dir}")
    dir.eachFileRecurse { File f ->
        if (!f.file || f.canonicalPath in excluded) return
        File to = new File(out, dir.toPath().relativize(f.toPath()).toString())
        to.parentFile.mkdirs()
        Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
        copied++
    }
}
log.info("sources.groovy: ${copied} files in ${out.name}, ${excluded.size()} left out")
