/*
 * Loads classes by name from .class files in one directory: ClassLoader calls findClass after
 * parent delegation fails, and it reads the whole file and defines the class. A missing file or a
 * read error becomes ClassNotFoundException.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SimpleClassLoader extends ClassLoader {
	
	String classpath;
	
	public SimpleClassLoader(String classpath) {
		this.classpath = classpath;
	}
	
	public Class findClass(String name) throws ClassNotFoundException {
		File f = new File(classpath + "/" + name + ".class");
		
		if (f.exists() && f.isFile())
		{
			try (FileInputStream fin = new FileInputStream(f))
			{
				byte[] b = new byte[fin.available()];
				
				fin.read(b);
				
				return defineClass(name, b, 0, b.length);
				
			}
			catch (IOException e)
			{
				throw new ClassNotFoundException("I/O Error", e);
			}
		}
		else
		{
			throw new ClassNotFoundException(f.getPath());
		}
	}

}
