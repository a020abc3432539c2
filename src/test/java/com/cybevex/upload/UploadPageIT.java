/*
 * Browser test of the example upload page in headless Chromium: it expects Chromium and
 * chromedriver at fixed paths and the example served on port 8080. It checks the empty-selection
 * alert, uploads both files through the row links, submits the form, reads the listed names and
 * sizes, and compares the copies the example saved under target with the originals.
 */
package com.cybevex.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/** Uploads two files through the example page in headless Chromium, against the example run by the build. */
public class UploadPageIT {

	@Test
	public void uploadsTwoFilesFromThePage() throws Exception {
		Path dir = Files.createTempDirectory("page");
		// Timestamped names make each run's files new, so copies left in target by an earlier run
		// cannot pass the final comparison.
		Path first = Files.write(dir.resolve("first-" + System.nanoTime() + ".bin"), UploadServletTest.content(200000));
		// In UTF-8 this is 14 bytes: two 3-byte characters and a newline, twice (6+1+6+1).
		Path second = Files.write(dir.resolve("second-" + System.nanoTime() + ".txt"), "两行\n文本\n".getBytes("UTF-8"));
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=" + Files.createTempDirectory("chromium"));
		WebDriver driver = new ChromeDriver(new ChromeDriverService.Builder()
				.usingDriverExecutable(new java.io.File("/usr/bin/chromedriver")).build(), options);
		try {
			WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(30));
			driver.get("http://localhost:8080/");
			List<WebElement> links = driver.findElements(By.linkText("断点上传"));
			links.get(0).click();
			// Clicking a row link before any file is chosen must raise this alert.
			assertEquals("请先选择要上传的文件", wait.until(ExpectedConditions.alertIsPresent()).getText());
			driver.switchTo().alert().accept();
			driver.findElement(By.id("file0")).sendKeys(first.toString());
			driver.findElement(By.id("file1")).sendKeys(second.toString());
			links.get(0).click();
			links.get(1).click();
			// The form is submitted only after the page has filled both hidden fields, which name
			// each row's upload for the server.
			wait.until(ExpectedConditions.attributeToBeNotEmpty(driver.findElement(By.id("fileHidden0")), "value"));
			wait.until(ExpectedConditions.attributeToBeNotEmpty(driver.findElement(By.id("fileHidden1")), "value"));
			driver.findElement(By.cssSelector("input[type=submit]")).click();
			String result = wait.until(ExpectedConditions.presenceOfElementLocated(By.tagName("ul"))).getText();
			assertTrue(result, result.contains(first.getFileName() + " (200000)"));
			assertTrue(result, result.contains(second.getFileName() + " (14)"));
		} finally {
			driver.quit();
		}
		for (Path file : new Path[] {first, second}) {
			// Byte-for-byte equality with the file the example wrote to target under the same
			// name.
			assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(Paths.get("target").resolve(file.getFileName())));
		}
	}
}
