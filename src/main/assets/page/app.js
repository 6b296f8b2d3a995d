// Shared by the app's pages: what the Java code runs in a page, and the links between the
// top-level pages.
function PageFlag() {
    return location.pathname.replace(/^.*\//, '').replace('.html', '');
}

function go(page) {
    location.href = page + '.html';
}

function ToOrderPage() { go('OrderPage'); }
function ToCenter() { go('PersonalPage'); }
function ToLogin() { go('LoginPage'); }
function toMallIndex() { go('MallIndex'); }

function show(text) {
    document.getElementById('out').textContent = text;
}

function wxNotify(info) { show(info); }
function qqNotify(info) { show(info); }
function locationNotify(info) { show(info); }
function copyTo(text) { show(text); }

var SHARE_URL = 'http://www.healthapp.example/Page/DownloadPage.html';

document.addEventListener('DOMContentLoaded', function () {
    var nav = document.createElement('nav');
    [['IndexPage', '首页'], ['HealthPage', '健康'], ['ReportPage', '报告'], ['OrderPage', '订单'],
        ['MallIndex', '商城'], ['PersonalPage', '我的'], ['LoginPage', '登录']].forEach(function (link) {
        var a = document.createElement('a');
        a.href = link[0] + '.html';
        a.textContent = link[1] + ' ';
        nav.appendChild(a);
    });
    document.body.insertBefore(nav, document.body.firstChild);
});
