/*
 * Reads the first line of the classpath resource "aim-sender-version" as the version string; main
 * prints it to standard output, while printVersion logs it and hands it back to the caller.
 */
package com.app.aim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {
    public static void main(String[] args) {
        App app = new App();
        app.printConsoleVersion();
    }

    /**
     * 读取并记录版本号
     * @return 版本号
     * @throws IOException 读取失败时抛出
     */
    public String printVersion() throws IOException {
        Logger logger = LoggerFactory.getLogger(App.class);
        // A missing resource makes requireNonNull throw NullPointerException, which this catch
        // does not handle; only read failures are logged and then rethrown.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("aim-sender-version"))))) {
            String version = reader.readLine();
            logger.info("version:{}", version);
            return version;
        } catch (IOException e) {
            logger.error("读取版本号失败", e);
            throw e;
        }
    }

    public void printConsoleVersion() {
        // Unlike printVersion, a read failure here is printed and swallowed, so an IOException
        // never reaches main.
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream("aim-sender-version"))))) {
            String version = reader.readLine();
            System.out.println("aim-sender version:" + version);
        } catch (IOException e) {
            System.out.println("获取Aim-Sender版本号失败:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
