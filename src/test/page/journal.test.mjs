// What the journal page does, run in headless Chromium through stubs/page/host.mjs.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { open } from '../../../stubs/page/host.mjs';

const PHOTO = { mimeType: 'image/png', buffer: Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAMAAACDKl70AAAAA1BMVEXAPHAVI6NZAAAAC0lEQVQI12NgQAEAAA8AAS0uh5oAAAAASUVORK5CYII=', 'base64') };
// 3×4 and solid blue: a portrait photo whose shape shows in an export.
const PORTRAIT = { mimeType: 'image/png', buffer: Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAMAAAAECAIAAADETxJQAAAAEElEQVR4nGMwCDgAQQx4WQAldw8B1rmTpgAAAABJRU5ErkJggg==', 'base64') };
const state = page => page.evaluate(() => window.__fenmetix);
const session = async (setup, work) => {
  const { browser, page } = await open(setup);
  page.on('pageerror', error => console.log('page error:', error.message));
  try { await work(page); } finally { await browser.close(); }
};
const record = async (page, note, count, photo = PHOTO) => {
  await page.fill('#note', note);
  await page.setInputFiles('#gallery', Array.from({ length: count }, (_, i) => ({ ...photo, name: `p${i}.png` })));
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

test('generate (tapped twice) sends the chosen notes and photos and renders the scene; errors and cancel', () => session({ aiReady: true }, async page => {
  await record(page, '读完一章书', 1);
  await page.evaluate(() => { location.hash = 'journal'; });
  // A double tap: the second tap must not take the place of the running job.
  await page.dblclick('#generate');
  await page.waitForSelector('#page h2');
  assert.equal(await page.isHidden('#ai-error'), true);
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

// Decodes each exported file in the page (the PNG, and each WebM frame as it plays) and reports per
// frame how many pixels are dark text ink and the width and height of the blue photo, if any.
const decode = page => page.evaluate(() => Promise.all(window.__kept.map(async url => {
  const canvas = document.createElement('canvas');
  const context = canvas.getContext('2d', { willReadFrequently: true });
  const frames = [];
  const measure = (source, width, height) => {
    canvas.width = width;
    canvas.height = height;
    context.drawImage(source, 0, 0);
    const data = context.getImageData(0, 0, width, height).data;
    let ink = 0, left = width, right = -1, top = height, bottom = -1;
    for (let i = 0; i < data.length; i += 4) {
      if (data[i] < 110 && data[i + 1] < 90 && data[i + 2] < 110) ink++;
      if (data[i + 2] > 140 && data[i] < 110) {
        const x = (i / 4) % width, y = Math.floor(i / 4 / width);
        left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
      }
    }
    frames.push({ ink, photo: right < 0 ? null : (right - left + 1) / (bottom - top + 1), height });
  };
  if (url.startsWith('data:image/png')) {
    const picture = new Image();
    picture.src = url;
    await picture.decode();
    measure(picture, picture.naturalWidth, picture.naturalHeight);
    return frames;
  }
  const video = document.createElement('video');
  video.muted = true;
  video.src = url;
  const next = () => video.requestVideoFrameCallback((now, frame) => { measure(video, frame.width, frame.height); next(); });
  next();
  await new Promise((resolve, reject) => { video.onended = resolve; video.onerror = reject; video.play(); });
  return frames;
})));

test('PNG and WebM export hand exportFile the title, texts and photos, a portrait photo in its shape', () => session({ aiReady: true }, async page => {
  await record(page, '整理了书桌', 1, PORTRAIT);
  await page.evaluate(() => {
    const save = window.FenmetixNative.exportFile;
    window.__kept = [];
    window.FenmetixNative.exportFile = (name, mime, data) => { window.__kept.push(`data:${mime};base64,${data}`); save(name, mime, data); };
    location.hash = 'journal';
  });
  await page.click('#generate');
  await page.waitForSelector('#export-png:visible');
  // A line break typed into the text is kept.
  await page.click('#page p');
  await page.keyboard.press('End');
  await page.keyboard.press('Enter');
  await page.keyboard.type('又擦了窗');
  // Another moment is chosen in its place and a second generate fails: the journal shown keeps its photo.
  await page.evaluate(() => { location.hash = 'record'; });
  await page.setInputFiles('#gallery', { ...PHOTO, name: 'wide.png' });
  await page.waitForFunction(() => document.querySelectorAll('#moments li').length === 2);
  await page.uncheck('#moments li:nth-child(2) input');
  await page.evaluate(() => {
    window.FenmetixNative.generate = job => setTimeout(() => window.fenmetixNativeResult(job, { error: '已取消' }));
    location.hash = 'journal';
  });
  await page.click('#generate');
  await page.waitForSelector('#ai-error:not([hidden])');
  await page.click('#export-png');
  await page.click('#export-webm');
  await page.waitForFunction(() => window.__fenmetix.exports.length === 2, null, { timeout: 15000 });
  const [png, webm] = (await state(page)).exports;
  assert.equal(png.type, 'image/png');
  assert.equal(webm.type, 'video/webm');
  assert.match(webm.name, /\.webm$/);
  const [[picture], frames] = await decode(page);
  assert.ok(picture.ink > 0, 'the PNG shows the title and text');
  assert.ok(Math.abs(picture.photo - 0.75) < 0.05, `the PNG's photo is 3:4, not ${picture.photo}`);
  // 60 + a 64 title line + 24, the 720 photo + 24, two 48 text lines, 32 + 40.
  assert.equal(picture.height, 1060, 'the PNG shows the text in two lines');
  assert.ok(frames.some(frame => frame.ink > 0 && frame.photo === null), 'a WebM frame shows the title slide');
  const slide = frames.find(frame => frame.photo !== null);
  assert.ok(slide && slide.ink > 0, 'a WebM frame shows the photo with its text');
  assert.ok(Math.abs(slide.photo - 0.75) < 0.05, `the WebM's photo is 3:4, not ${slide.photo}`);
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
