@echo off
rem コンソール起動 (プロジェクトディレクトリで実行).
if "%SELTANEX_HOME%"=="" set SELTANEX_HOME=@install.dir@
java -cp "%SELTANEX_HOME%\lib\*;.\jar\*" org.seltanex.comet.ConsoleScript %*
