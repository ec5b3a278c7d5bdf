// The journal page's jobs, run in headless Chromium through stubs/page/host.mjs.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { open } from '../../../stubs/page/host.mjs';

const PHOTO = { mimeType: 'image/png', buffer: Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAMAAACDKl70AAAAA1BMVEXAPHAVI6NZAAAAC0lEQVQI12NgQAEAAA8AAS0uh5oAAAAASUVORK5CYII=', 'base64') };
const state = page => page.evaluate(() => window.__fenmetix);
const session = async (setup, work) => {
  const { browser, page } = await open(setup);
  page.on('pageerror', error => console.log('page error:', error.message));
  try { await work(page); } finally { await browser.close(); }
};
const record = async (page, note, count) => {
  await page.fill('#note', note);
  await page.setInputFiles('#gallery', Array.from({ length: count }, (_, i) => ({ ...PHOTO, name: `p${i}.png` })));
  await page.waitForFunction(n => document.querySelectorAll('#moments li').length >= n, count);
};

test('two photos recorded with a note are listed with it', () => session({}, async page => {
  await record(page, '给阳台的花浇了水', 2);
  const notes = await page.$$eval('#moments li p', items => items.map(item => item.textContent));
  assert.deepEqual(notes, ['给阳台的花浇了水', '给阳台的花浇了水']);
  assert.match(await page.getAttribute('#moments li img', 'src'), /^data:image\/jpeg;base64,/);
}));

test('budget card shows syncBudget, an app opens and time away is sent back', () => session(
  { apps: [{ id: 'com.example.video', name: '短视频', icon: '' }], dailyMinutes: 30, ready: true }, async page => {
    assert.equal(await page.textContent('#balance'), '30 分钟');
    assert.equal(await page.textContent('#ready'), '● 管控已就绪');
    await page.click('#apps .app');
    assert.deepEqual((await state(page)).opened, ['com.example.video']);
    await page.waitForTimeout(1200);
    await page.evaluate(() => document.dispatchEvent(new Event('visibilitychange')));
    const calls = (await state(page)).calls.filter(call => call[0] === 'syncBudget');
    assert.ok(calls.at(-1)[2] >= 1200, 'windowSpentMs counts the time away');
    assert.match(await page.textContent('#used'), /今天已使用 0 分 1 秒/);
  }));

test('generate sends the chosen notes and photos and renders the scene; errors and cancel', () => session({ aiReady: true }, async page => {
  await record(page, '读完一章书', 1);
  await page.evaluate(() => { location.hash = 'journal'; });
  await page.click('#generate');
  await page.waitForSelector('#page h2');
  const [, job, body] = (await state(page)).calls.find(call => call[0] === 'generate');
  const user = JSON.parse(body).messages[1].content;
  assert.match(user[0].text, /1\. 读完一章书/);
  assert.match(user[1].image_url.url, /^data:image\/jpeg/);
  assert.match(job, /^[a-f0-9-]{36}$/);
  assert.equal(await page.getAttribute('#page p', 'contenteditable'), 'true');
  assert.equal(await page.textContent('#page p'), '读完一章书');
  assert.equal(await page.locator('#page img').count(), 1);

  await page.evaluate(() => { window.FenmetixNative.generate = job => setTimeout(() => window.fenmetixNativeResult(job, { error: 'DeepSeek 余额不足，请到开放平台充值' })); });
  await page.click('#generate');
  await page.waitForSelector('#ai-error:not([hidden])');
  assert.equal(await page.textContent('#ai-error'), 'DeepSeek 余额不足，请到开放平台充值');

  await page.evaluate(() => { window.FenmetixNative.generate = () => {}; });
  await page.click('#generate');
  await page.click('#cancel');
  const cancel = (await state(page)).calls.find(call => call[0] === 'cancelAI');
  assert.match(cancel[1], /^[a-f0-9-]{36}$/);
}));

test('PNG and WebM export hand exportFile a decodable file of that type', () => session({ aiReady: true }, async page => {
  await record(page, '整理了书桌', 1);
  await page.evaluate(() => { location.hash = 'journal'; });
  await page.click('#generate');
  await page.waitForSelector('#export-png:visible');
  await page.click('#export-png');
  await page.click('#export-webm');
  await page.waitForFunction(() => window.__fenmetix.exports.length === 2, null, { timeout: 15000 });
  const [png, webm] = (await state(page)).exports;
  assert.equal(png.type, 'image/png');
  assert.deepEqual(png.head, [0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]);
  assert.equal(webm.type, 'video/webm');
  assert.deepEqual(webm.head.slice(0, 4), [0x1a, 0x45, 0xdf, 0xa3]);
  assert.match(webm.name, /\.webm$/);
}));

test("back closes an open dialog through #close-modal", () => session({}, async page => {
  await page.evaluate(() => { location.hash = 'journal'; });
  await page.click('#generate');
  assert.equal(await page.evaluate(() => document.querySelector('#modal').open), true);
  // The script JournalActivity.onBackPressed evaluates.
  await page.evaluate("(()=>{const d=document.querySelector('dialog[open]');if(d){document.querySelector('#close-modal').click();return;}if(location.hash!=='#record')location.hash='record';else FenmetixNative.exit();})()");
  assert.equal(await page.evaluate(() => document.querySelector('#modal').open), false);
  assert.equal(await page.evaluate(() => location.hash), '#journal');
}));
