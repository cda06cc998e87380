/*
 * Wraps the Microsoft C/C++ tools (cl.exe, lib.exe, link.exe) behind the CPlusPlusCompiler base by
 * building cmd.exe command lines that first run a Visual Studio environment batch file and then
 * the tool. The constructor looks for that batch file, first through vswhere and then through
 * VSxxxCOMNTOOLS environment variables, and stores three command prefixes. compileCPP, linkLibrary
 * and linkExecutable reuse those prefixes together with the inherited include, flag, define,
 * object and library lists. Each of them clears m_alLastOutput, skips the work when the output is
 * newer than its inputs unless bClean is set, and runs in the output directory. Each returns the
 * output File, or null on failure.
 */
package com.dalmetec.compiler;

import com.dalmetec.console.AConsole;
import com.dalmetec.os.ShellCommand;

import java.io.File;
import java.util.ArrayList;

public class MicrosoftVisualC extends CPlusPlusCompiler {

    /**
     * Read only by linkExecutable, where true selects /MACHINE:x64 and false selects /MACHINE:x86;
     * it starts false.
     */
    private boolean m_bEnable64Bit = false;
    /**
     * Set by the constructor only when one of the two searches finds an environment batch file;
     * compilerExists returns false without running anything while it is unset.
     */
    private boolean m_bFoundCompiler = false;
    @Override
    public String getCompilerName() {
        return "Microsoft(R) C/C++ Optimizing Compiler";
    }

    public MicrosoftVisualC() {
        //attempt to locate the compiler
        //with vswhere first, then by looking for the com tools...
        String szCompilerDir = null;

        // Asks vswhere for the installation path of the latest Visual Studio; only the first
        // output line is used, as the install root under which VC\Auxiliary\Build should hold
        // vcvars32.bat.
        ShellCommand cmd = new ShellCommand("Find VS","cmd /c \"\"%programfiles(x86)%\\Microsoft Visual Studio\\Installer\\vswhere\"\" -latest -property installationPath");
        if(cmd.Execute()){
            String[] pRes = cmd.GetResults();
            // Empty vswhere output or a missing directory leaves m_bFoundCompiler false, so the
            // environment-variable search below runs instead.
            if(pRes.length > 0) {
                File hPath = new File(pRes[0]);
                if (hPath.exists() && hPath.isDirectory()) {
                    AConsole.debug_info("vswhere returned: '" + hPath.getAbsolutePath() + "'.");

                    String szEnvVal = hPath.getAbsolutePath() + "\\VC\\Auxiliary\\Build";
                    File pDir = new File(szEnvVal);
                    if (pDir.exists() && pDir.isDirectory()) {
                        File pEnvFile = new File(szEnvVal + "\\vcvars32.bat");
                        if (pEnvFile.exists() && pEnvFile.isFile()) {
                            //we have an environment file
                            szCompilerDir = szEnvVal;
                            m_bFoundCompiler = true;
                            // In debug mode the batch file's output stays visible; otherwise >NUL
                            // discards its stdout so results hold mostly the tool's output. The &&
                            // runs the tool only if the batch file exits successfully.
                            if (AConsole.getDebugEnabled()) {
                                m_szCompilerCmd = "\"" + szCompilerDir + File.separator + "vcvars32.bat\" && cl.exe";
                                m_szLibraryCmd = "\"" + szCompilerDir + File.separator + "vcvars32.bat\" && lib.exe";
                                m_szLinkerCmd = "\"" + szCompilerDir + File.separator + "vcvars32.bat\" && link.exe";
                            } else {
                                m_szCompilerCmd = "\"" + szCompilerDir + File.separator + "vcvars32.bat\" >NUL && cl.exe";
                                m_szLibraryCmd = "\"" + szCompilerDir + File.separator + "vcvars32.bat\" >NUL && lib.exe";
                                m_szLinkerCmd = "\"" + szCompilerDir + File.separator + "vcvars32.bat\" >NUL && link.exe";
                            }
                        } else {
                            AConsole.debug_info(szEnvVal + " found but could not find '" + pEnvFile + "'.");
                        }
                    } else {
                        AConsole.debug_info(hPath.getAbsolutePath() + " found: '" + szEnvVal + "' but could not find C++ compiler.");
                    }
                }
            }
        }

        // Fallback search tries the variables from newest to oldest and stops at the first one
        // whose directory yields vcvarsall.bat.
        if(!m_bFoundCompiler) {
            ArrayList<String> alEnvs = new ArrayList<>();
            alEnvs.add("VS150COMNTOOLS");
            alEnvs.add("VS140COMNTOOLS");
            alEnvs.add("VS130COMNTOOLS");
            alEnvs.add("VS120COMNTOOLS");
            alEnvs.add("VS110COMNTOOLS");
            alEnvs.add("VS100COMNTOOLS");

            alEnvs.add("VS90COMNTOOLS");

            //check these env variables to see if Visual C++ has been installed
            for (String szEnv : alEnvs) {
                AConsole.debug_info("Checking for " + szEnv);
                String szEnvVal = System.getenv(szEnv);

                // A value such as "X\Common7\Tools\" becomes "X\VC\", and the search then checks
                // for "X\VC\vcvarsall.bat"; a value without the trailing backslash fails endsWith
                // and is only logged.
                String szRemove = "Common7\\Tools\\";
                if (szEnvVal != null) {
                    if (szEnvVal.endsWith(szRemove)) {
                        //remove the tail
                        szEnvVal = szEnvVal.substring(0, szEnvVal.lastIndexOf(szRemove));
                        szEnvVal += "VC\\";
                        File pDir = new File(szEnvVal);
                        if (pDir.exists() && pDir.isDirectory()) {
                            File pEnvFile = new File(szEnvVal + "vcvarsall.bat");
                            if (pEnvFile.exists() && pEnvFile.isFile()) {
                                //we have an environment file
                                szCompilerDir = szEnvVal;
                                m_bFoundCompiler = true;
                                break;
                            } else {
                                AConsole.debug_info(szEnv + " found but could not find '" + pEnvFile + "'.");
                            }
                        } else {
                            AConsole.debug_info(szEnv + " found: '" + szEnvVal + "' but could not find C++ compiler.");
                        }
                    } else {
                        AConsole.debug_info(szEnv + " found: '" + szEnvVal + "' but could not find C++ compiler.");
                    }
                }
            }

            // These prefixes are built whether or not the loop matched; with no match
            // m_bFoundCompiler stays false, so compilerExists reports that the compiler is
            // missing.
            if (AConsole.getDebugEnabled()) {
                m_szCompilerCmd = "\"" + szCompilerDir + File.separator + "vcvarsall.bat\" && cl.exe";
                m_szLibraryCmd = "\"" + szCompilerDir + File.separator + "vcvarsall.bat\" && lib.exe";
                m_szLinkerCmd = "\"" + szCompilerDir + File.separator + "vcvarsall.bat\" && link.exe";
            } else {
                m_szCompilerCmd = "\"" + szCompilerDir + File.separator + "vcvarsall.bat\" >NUL && cl.exe";
                m_szLibraryCmd = "\"" + szCompilerDir + File.separator + "vcvarsall.bat\" >NUL && lib.exe";
                m_szLinkerCmd = "\"" + szCompilerDir + File.separator + "vcvarsall.bat\" >NUL && link.exe";
            }
        }

        // Flags shared by every compile; compileCPP puts /c in front of them.
        m_alFlags.add("/EHsc"); //enable C++ exception recogntion
        m_alFlags.add("/W3"); //warning level 3
        m_alFlags.add("/nologo");

        // compileCPP emits each entry as /D followed by the name.
        m_alPreDefines.add("_CRT_SECURE_NO_WARNINGS"); //allow non secure function calls
    }

    @Override
    public boolean compilerExists() {
        if(!m_bFoundCompiler){
            //did not find the installable dir
            return false;
        }
        // Output of this probe replaces whatever the last build left in m_alLastOutput.
        m_alLastOutput.clear();

        // Runs the cl.exe prefix with no arguments just to see whether the environment and tool
        // start; the result depends only on Execute(), not on IsSuccess().
        ShellCommand cmd = new ShellCommand("Compiler Check",  new String[]{"cmd", "/C \"" + m_szCompilerCmd + "\""});
        if(cmd.Execute()) {
            AConsole.debug_info("Compiler exists");
            AConsole.debug_info(cmd.getCmd());
            String[] alResults = cmd.GetResults();
            for (String szLine : alResults) {
                m_alLastOutput.add(szLine);
                AConsole.debug_info(szLine);
            }

            return true;
        }else {
            AConsole.debug_warning("Could not confirm that compiler is accessable");
            AConsole.debug_info(cmd.getCmd());
            String[] alResults = cmd.GetResults();
            for (String szLine : alResults) {
                m_alLastOutput.add(szLine);
                AConsole.debug_info(szLine);
            }
            return false;
        }
    }

    @Override
    public File compileCPP(File fInputCPPFile, File fOutputDir, boolean bClean) {
        m_alLastOutput.clear();

        // A missing source returns null before any command is built or run.
        if(!fInputCPPFile.exists()){
            AConsole.app_error(fInputCPPFile.getName() + " does not exist");
            return null;
        }

        String szInputFile = fInputCPPFile.getName();
        // The regex removes only the last extension, so "main.cpp" gives "main.obj" and "a.b.cpp"
        // gives "a.b.obj"; a name with no dot just gets ".obj" appended.
        String szOutputFile = szInputFile.replaceAll("\\.[^.]*$", "") + ".obj";

        File fOutputFile = new File(fOutputDir.getAbsolutePath() + File.separator + szOutputFile);
        // Deleting the old object first means the exists() check after compiling can only see a
        // file produced by this run.
        if(bClean){
            if(fOutputFile.exists()){
                fOutputFile.delete();
            }
        }else{
            if(fOutputFile.exists()) {
                // The comparison is strict, so equal timestamps still trigger a recompile.
                if (fInputCPPFile.lastModified() < fOutputFile.lastModified()) {
                    AConsole.app_info(fInputCPPFile.getName() + " is up to date");
                    return fOutputFile;
                }
            }
        }

        // Each include directory becomes /I"dir" followed by a space, e.g. /I"C:\inc" .
        String szIncludes = "";
        for(String szInlude : m_alIncludeDirs){
            szIncludes = szIncludes + "/I\"" + szInlude + "\" ";
        }

        // /c makes cl compile only, so linking is left to linkLibrary or linkExecutable.
        String szFlags = "/c";
        for(String szFlag : m_alFlags){
            szFlags = szFlags + " " + szFlag;
        }

        String szDefines = "";
        for(String szDefine : m_alPreDefines){
            szDefines = szDefines + "/D" + szDefine + " ";
        }

        //call the compiler
        String szCmd = "\"" + m_szCompilerCmd + " " + szIncludes + szFlags + " " + szDefines + "\"" + fInputCPPFile.getAbsolutePath() + "\"\"";

        // The command is wrapped in an outer pair of quotes so cmd /C keeps the quoted batch path
        // and the quoted source path intact, e.g. ""...\vcvars32.bat" >NUL && cl.exe /I"inc" /c
        // /EHsc /W3 /nologo /D_CRT_SECURE_NO_WARNINGS "C:\src\main.cpp"". It runs with fOutputDir
        // as the working directory, which is where the object is then expected.
        ShellCommand cmd = new ShellCommand("Compiling " + fInputCPPFile.getName(),  new String[]{"cmd", "/C", szCmd}, fOutputDir);
        // Success needs the process to run and report success, and the next check also needs the
        // object file to exist.
        boolean bSuccessful = cmd.Execute() && cmd.IsSuccess();

        if(bSuccessful && fOutputFile.exists()){
            AConsole.app_info(fInputCPPFile.getName() + " compilation successful");
            // Tool output is kept after a successful compile only in debug mode; after a failure
            // it is always recorded and printed.
            if(AConsole.getDebugEnabled()) {
                AConsole.app_info(cmd.getCmd());
                String[] alResults = cmd.GetResults();
                for (String szLine : alResults) {
                    m_alLastOutput.add(szLine);
                    AConsole.app_info(szLine);
                }
            }
        }else{
            //an error!
            AConsole.app_error(fInputCPPFile.getName() + " compilation failed!");
            AConsole.app_info(cmd.getCmd());
            String[] alResults = cmd.GetResults();
            for (String szLine : alResults) {
                m_alLastOutput.add(szLine);
                AConsole.app_info(szLine);
            }
            // Null tells the caller that compilation failed even if a stale object was left
            // behind.
            fOutputFile = null;
        }

        return fOutputFile;
    }

    @Override
    public File linkLibrary(String szOutputName, File fOutputDir, boolean bClean) {
        m_alLastOutput.clear();

        // ".lib" is appended only when it appears nowhere in the name, so "core" becomes
        // "core.lib".
        if(!szOutputName.contains(".lib")){
            szOutputName = szOutputName + ".lib";
        }

        File fOutputFile = new File(fOutputDir + File.separator + szOutputName);

        //see if the output library is up to date
        boolean bUpToDate = true;

        //get the object files
        String szObjects = " ";
        // Each object path is quoted and space-separated; any object newer than an existing
        // library marks it stale, while missing objects do not change the flag.
        for(String szObj : m_alObjs){
            szObjects = szObjects + " \"" + szObj + "\"";

            //check time stamps
            File fInputObj = new File(szObj);
            if(fOutputFile.exists() && fInputObj.exists()) {
                if (fInputObj.lastModified() > fOutputFile.lastModified()) {
                    bUpToDate = false;
                }
            }
        }

        // With an empty object list bUpToDate stays true, so an existing library is returned
        // unchanged unless bClean is set.
        if(fOutputFile.exists() && !bClean){
            if(bUpToDate) {
                AConsole.app_info(szOutputName + " is up to date");
                return fOutputFile;
            }
        }

        //build the cmd line
        String szCmd = "\"" + m_szLibraryCmd + " /OUT:" + szOutputName + " /NOLOGO" + szObjects + "\"";

        // /OUT uses the bare name, which resolves against the working directory fOutputDir and so
        // matches fOutputFile.
        ShellCommand cmd = new ShellCommand("Creating Library " + szOutputName,  new String[]{"cmd", "/C", szCmd}, fOutputDir);
        boolean bSuccessful = cmd.Execute() && cmd.IsSuccess();

        // The library must exist after the run for the result to count as success.
        if(bSuccessful && fOutputFile.exists()){
            AConsole.app_info(fOutputFile.getName() + " compilation successful");
            if(AConsole.getDebugEnabled()) {
                AConsole.app_info(szCmd);
                String[] alResults = cmd.GetResults();
                for (String szLine : alResults) {
                    m_alLastOutput.add(szLine);
                    AConsole.app_info(szLine);
                }
            }
        }else{
            //an error!
            AConsole.app_error(fOutputFile.getName() + " compilation failed!");
            AConsole.app_info(cmd.getCmd());
            String[] alResults = cmd.GetResults();
            for (String szLine : alResults) {
                m_alLastOutput.add(szLine);
                AConsole.app_info(szLine);
            }
            fOutputFile = null;
        }
        return fOutputFile;

    }

    @Override
    public File linkExecutable(String szOutputName, File fOutputDir, boolean bClean) {
        m_alLastOutput.clear();

        // Same naming rule as for libraries: "app" becomes "app.exe".
        if(!szOutputName.contains(".exe")){
            szOutputName = szOutputName + ".exe";
        }

        File fOutputFile = new File(fOutputDir + File.separator + szOutputName);

        //see if the output executable is up to date
        boolean bUpToDate = true;

        //get the library files
        String szLibs = " ";
        // Libraries and objects both take part in the staleness check against the executable's
        // timestamp.
        for(String szLib : m_alLibs){
            szLibs = szLibs + " \"" + szLib + "\"";

            //check time stamps
            File fInputObj = new File(szLib);
            if(fOutputFile.exists() && fInputObj.exists()) {
                if (fInputObj.lastModified() > fOutputFile.lastModified()) {
                    bUpToDate = false;
                }
            }
        }

        //get the object files
        String szObjects = " ";
        for(String szObj : m_alObjs){
            szObjects = szObjects + " \"" + szObj + "\"";

            //check time stamps
            File fInputObj = new File(szObj);
            if(fOutputFile.exists() && fInputObj.exists()) {
                if (fInputObj.lastModified() > fOutputFile.lastModified()) {
                    bUpToDate = false;
                }
            }
        }

        // An existing executable is reused only when no library or object is newer and bClean is
        // false.
        if(fOutputFile.exists() && !bClean){
            if(bUpToDate) {
                AConsole.app_info(szOutputName + " is up to date");
                return fOutputFile;
            }
        }

        // Libraries come before the options and objects come last; the machine type follows
        // m_bEnable64Bit and the subsystem is always console.
        String szCmd = "\"" + m_szLinkerCmd + " /OUT:" + szOutputName + " " + szLibs + " /SUBSYSTEM:CONSOLE" + ((m_bEnable64Bit) ? " /MACHINE:x64" : " /MACHINE:x86") + " /ERRORREPORT:QUEUE /NOLOGO" + szObjects + "\"";
        //link libraries and objects

        ShellCommand cmd = new ShellCommand("Creating Library " + szOutputName,  new String[]{"cmd", "/C", szCmd}, fOutputDir);
        boolean bSuccessful = cmd.Execute() && cmd.IsSuccess();

        // Success requires both a successful process and an executable on disk.
        if(bSuccessful && fOutputFile.exists()){
            AConsole.app_info(fOutputFile.getName() + " linking successful");

        }else{
            //an error!
            AConsole.app_error(fOutputFile.getName() + " linking failed!");
            AConsole.app_info(szCmd);
            fOutputFile = null;
        }

        // Here the tool output is collected only in debug mode, on success and on failure alike,
        // so after a failed link without debug m_alLastOutput stays empty.
        if(AConsole.getDebugEnabled()) {
            String[] alResults = cmd.GetResults();
            for (String szLine : alResults) {
                m_alLastOutput.add(szLine);
                AConsole.app_info(szLine);
            }
        }
        return fOutputFile;
    }
}
